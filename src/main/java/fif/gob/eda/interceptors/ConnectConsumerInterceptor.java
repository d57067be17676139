/*
 * Creates a tracing span for each consumed record and returns the batch unchanged. Kafka calls
 * configure first, which resolves a tracer through TracerResolver and registers it globally.
 * onConsume then builds and finishes one child span per record from that record's headers, using
 * the global tracer. Commit and close do nothing.
 */
package fif.gob.eda.interceptors;

import io.opentracing.Tracer;
import io.opentracing.contrib.kafka.TracingConsumerInterceptor;
import io.opentracing.contrib.kafka.TracingKafkaUtils;
import io.opentracing.contrib.tracerresolver.TracerResolver;
import io.opentracing.util.GlobalTracer;

import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;

@Deprecated
public class ConnectConsumerInterceptor<K, V>
        extends TracingConsumerInterceptor<K, V>
{
    public ConsumerRecords<K, V> onConsume (ConsumerRecords<K, V> records)
    {
        for (ConsumerRecord<K, V> record : records)
        {
            TracingKafkaUtils.buildAndFinishChildSpan(record, GlobalTracer.get());
        }
        return records;
    }
    
    public void onCommit (Map<TopicPartition, OffsetAndMetadata> offsets)
    {
    
    }
    
    public void close ()
    {
    
    }
    
    public void configure (Map<String, ?> configs)
    {
        Tracer tracer = TracerResolver.resolveTracer();
        // registerIfAbsent keeps whichever tracer was registered first in the JVM, so later calls
        // to configure do not replace it.
        GlobalTracer.registerIfAbsent(tracer);
    }

}
