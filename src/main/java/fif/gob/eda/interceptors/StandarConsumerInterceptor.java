/*
 * For each consumed record, starts a span named after the topic and links it to the context found
 * in the record's headers. It tags the span with the key, partition, offset, topic and two
 * timestamps, finishes it, and appends its context to the same headers. It skips reading the
 * record value, so it costs less per record than FullConsumerInterceptor. configure must run
 * first, building a Jaeger tracer from environment variables and registering it globally for
 * onConsume to use. Commit and close do nothing.
 */
package fif.gob.eda.interceptors;

import fif.gob.eda.tags.StandarTags;

import io.jaegertracing.Configuration;
import io.opentracing.References;
import io.opentracing.Span;
import io.opentracing.SpanContext;
import io.opentracing.Tracer;
import io.opentracing.propagation.Format;
import io.opentracing.propagation.TextMap;
import io.opentracing.util.GlobalTracer;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerInterceptor;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.Headers;

/*
Utilizar esta interceptor si no se requiere el JSON Parser.
Se reduce el tiempo de ejecucion.
 */

public class StandarConsumerInterceptor<K, V>
        implements ConsumerInterceptor<K, V>
{
    public ConsumerRecords<K, V> onConsume (ConsumerRecords<K, V> records)
    {
        for (ConsumerRecord<K, V> record : records)
        {
            createInjectConsumerSpan(record, GlobalTracer.get());
        }
        return records;
    }
    
    private void createInjectConsumerSpan (final ConsumerRecord<K, V> event, Tracer tracer)
    {
        
        Tracer.SpanBuilder spanBuilder = tracer.buildSpan(StandarTags.EVENT_TAG_FROM + event.topic().toUpperCase());
        
        // This adapter is for extract only; put throws.
        TextMap headersMapExtractAdapter = new TextMap()
        {
            
            final Map<String, String> map = new HashMap<>();
            
            @Override
            public Iterator<Map.Entry<String, String>> iterator ()
            {
                // Headers go into the map in order, so for a repeated key the last header added is
                // the one extract sees. A null header value maps to null.
                for (Header header : event.headers())
                {
                    byte[] headerValue = header.value();
                    map.put(header.key(),
                            headerValue == null ? null : new String(headerValue, StandardCharsets.UTF_8));
                }
                return map.entrySet().iterator();
            }
            
            @Override
            public void put (String key, String value)
            {
                throw new UnsupportedOperationException(
                        "HeadersMapExtractAdapter solo debe ser usado con Tracer.extract()");
            }
        };
        
        // With no tracing headers present, extract can give null and no explicit parent is set.
        SpanContext parentContext = tracer.extract(Format.Builtin.TEXT_MAP, headersMapExtractAdapter);
        
        if (parentContext != null)
        {
            // The parent is linked both as child-of and as follows-from.
            spanBuilder.asChildOf(parentContext);
            spanBuilder.addReference(References.FOLLOWS_FROM, parentContext);
        }
        
        Span span = spanBuilder.start();
        
        span.setTag(StandarTags.SPAN_CLIENT_TYPE, StandarTags.SPAN_KIND_CONSUMER);
        span.setTag(StandarTags.SPAN_CLIENT_ID, StandarTags.SPAN_KIND_CONSUMER);
        try
        {
            // A key that is null or not a byte[] throws, and the tag becomes the text null.
            span.setTag(StandarTags.EVENT_KEY, new String((byte[]) event.key(), StandardCharsets.UTF_8));
        }
        catch (Exception e)
        {
            span.setTag(StandarTags.EVENT_KEY, "null");
        }
        span.setTag(StandarTags.EVENT_KFK_ACK_PARTITION, event.partition());
        span.setTag(StandarTags.EVENT_KFK_ACK_OFFSET, event.offset());
        span.setTag(StandarTags.EVENT_KFK_TOPIC_CONSUMED, event.topic());
        // The record timestamp, in milliseconds, is shown in the default time zone. Comparing it
        // with the consumed tag below gives the delay.
        span
                .setTag(StandarTags.EVENT_KFK_ACK_TIMESTAMP,
                        new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS").format(new Date(event.timestamp())));
        span.setTag(StandarTags.EVENT_CONSUMED_TIMESTAMP, new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS").format(new Date()));
        // The context stays usable after finish, which the inject below relies on.
        span.finish();
        
        
        //Creando objecto que trackeará nuestro contexto.
        TextMap headersMapInjectAdapter = new TextMap()
        {
            // Injected entries are appended to the consumed record's own headers.
            final Headers headers = event.headers();
            
            @Override
            public Iterator<Map.Entry<String, String>> iterator ()
            {
                throw new UnsupportedOperationException("iterator no soportado con Tracer.inject()");
            }
            
            @Override
            public void put (String key, String value)
            {
                this.headers.add(key, value.getBytes(StandardCharsets.UTF_8));
            }
        };
        
        //inyectando nuestro objeto a neustra sonda.
        tracer.inject(span.context(), Format.Builtin.TEXT_MAP, headersMapInjectAdapter);
        
        //injecting our trace id as a byte header
        event.headers().add(StandarTags.EVENT_HEADERT_TAG, span.context().toTraceId().getBytes());
    }
    
    public void onCommit (Map<TopicPartition, OffsetAndMetadata> offsets)
    {
    
    }
    
    public void close ()
    {
    
    }
    
    public void configure (Map<String, ?> configs)
    {
        
        // Configuration.fromEnv reads JAEGER_* variables; registerIfAbsent keeps the first tracer
        // registered in the JVM.
        Tracer tracer = Configuration.fromEnv().getTracer();
        GlobalTracer.registerIfAbsent(tracer);
    }
    
}
