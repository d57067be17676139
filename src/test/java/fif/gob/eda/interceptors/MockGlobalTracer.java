package fif.gob.eda.interceptors;

import io.opentracing.mock.MockTracer;
import io.opentracing.util.GlobalTracer;

/**
 * Registers one MockTracer as the JVM's GlobalTracer before any interceptor's configure() runs,
 * so the interceptors keep it and its finished spans can be read.
 */
final class MockGlobalTracer
{
    static final MockTracer TRACER = new MockTracer();
    
    static
    {
        GlobalTracer.registerIfAbsent(TRACER);
    }
}
