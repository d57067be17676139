/*
 * Stand-in for a Jaeger agent, which can't be had here, for running the interceptors on this
 * machine. It receives the spans that the Jaeger tracer sends over UDP (thrift compact protocol,
 * emitBatch), decodes them with the thrift classes that jaeger-client brings, and prints each span
 * with its ids, references, tags and logs.
 *
 *     java -cp 'target/dependency/*' stubs/JaegerAgent.java [port, default 6831]
 */

import io.jaegertracing.agent.thrift.Agent;
import io.jaegertracing.thriftjava.Batch;
import io.jaegertracing.thriftjava.Log;
import io.jaegertracing.thriftjava.Span;
import io.jaegertracing.thriftjava.SpanRef;
import io.jaegertracing.thriftjava.Tag;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.List;

import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TMemoryInputTransport;

public class JaegerAgent
{
    public static void main (String[] args)
            throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 6831;
        Agent.Processor<Agent.Iface> processor = new Agent.Processor<>(new Agent.Iface()
        {
            @Override
            public void emitZipkinBatch (List<com.twitter.zipkin.thriftjava.Span> spans)
            {
                // A Zipkin batch is only counted and dropped here, whereas the Jaeger agent
                // forwards it to the collector.
                System.out.println("zipkin batch of " + spans.size() + " spans ignored");
            }
            
            @Override
            public void emitBatch (Batch batch)
            {
                // Spans are printed and then discarded; the Jaeger agent would pass the batch on
                // to a collector instead.
                for (Span span : batch.getSpans())
                {
                    System.out.println(batch.getProcess().getServiceName() + " " + span.getOperationName()
                            + " trace=" + traceId(span) + " span=" + String.format("%016x", span.getSpanId())
                            + " parent=" + String.format("%016x", span.getParentSpanId()));
                    if (span.getReferences() != null)
                    {
                        for (SpanRef ref : span.getReferences())
                        {
                            System.out.println("    ref " + ref.getRefType() + " " + String.format("%016x",
                                    ref.getSpanId()));
                        }
                    }
                    for (Tag tag : span.getTags())
                    {
                        System.out.println("    tag " + tag.getKey() + "=" + value(tag));
                    }
                    if (span.getLogs() != null)
                    {
                        for (Log log : span.getLogs())
                        {
                            for (Tag field : log.getFields())
                            {
                                System.out.println("    log " + field.getKey() + "=" + value(field));
                            }
                        }
                    }
                }
                System.out.flush();
            }
        });
        try (DatagramSocket socket = new DatagramSocket(port))
        {
            System.out.println("Jaeger agent stand-in listening on UDP port " + port);
            byte[] buffer = new byte[65535];
            while (true)
            {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                TProtocol protocol = new TCompactProtocol(
                        new TMemoryInputTransport(packet.getData(), 0, packet.getLength()));
                processor.process(protocol, protocol);
            }
        }
    }
    
    // Written as the tracer writes it into the uber-trace-id and event.kfk.traceid[bytes] headers.
    private static String traceId (Span span)
    {
        return span.getTraceIdHigh() == 0 ? String.format("%016x", span.getTraceIdLow())
                : String.format("%016x%016x", span.getTraceIdHigh(), span.getTraceIdLow());
    }
    
    private static Object value (Tag tag)
    {
        switch (tag.getVType())
        {
            case DOUBLE:
                return tag.getVDouble();
            case BOOL:
                return tag.isVBool();
            case LONG:
                return tag.getVLong();
            case BINARY:
                return tag.bufferForVBinary();
            default:
                return tag.getVStr();
        }
    }
}
