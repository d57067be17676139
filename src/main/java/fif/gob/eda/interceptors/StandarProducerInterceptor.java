/*
 * Before each send, starts a span named after the destination topic and tags it with the key, the
 * send time and the topic, without reading the value. It finishes the span and appends its context
 * and trace id to the record's headers. configure builds a Jaeger tracer from environment
 * variables and registers it globally, and onSend uses that global tracer. Acknowledgement and
 * close do nothing.
 */
package fif.gob.eda.interceptors;

import fif.gob.eda.tags.StandarTags;

import io.jaegertracing.Configuration;
import io.opentracing.Span;
import io.opentracing.Tracer;
import io.opentracing.propagation.Format;
import io.opentracing.propagation.TextMap;
import io.opentracing.util.GlobalTracer;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.apache.kafka.clients.producer.ProducerInterceptor;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;

/*
        Utilizar esta interceptor si no se requiere el JSON Parser.
        Se reduce el tiempo de ejecucion.
        */

public class StandarProducerInterceptor<K, V>
        implements ProducerInterceptor<K, V>
{
    public ProducerRecord<K, V> onSend (ProducerRecord<K, V> record)
    {
        createInjectProducerSpan(record, GlobalTracer.get());
        return record;
    }
    
    private void createInjectProducerSpan (final ProducerRecord<K, V> event, Tracer tracer)
    {
    
        // The name is EVENT_TAG_TO followed by the upper-cased topic.
        Span span = tracer.buildSpan(StandarTags.EVENT_TAG_TO + event.topic().toUpperCase()).start();
    
        span.setTag(StandarTags.SPAN_CLIENT_TYPE, StandarTags.SPAN_KIND_PRODUCER);
        span.setTag(StandarTags.SPAN_CLIENT_ID, StandarTags.SPAN_KIND_PRODUCER);
        try
        {
            // CR and LF are stripped from the key text. A null or non-byte[] key yields the tag
            // text null.
            span.setTag(StandarTags.EVENT_KEY, new String((byte[]) event.key(), StandardCharsets.UTF_8).replace("\n", "").replace("\r", ""));
        }
        catch (Exception e)
        {
            span.setTag(StandarTags.EVENT_KEY, "null");
        }
        span.setTag(StandarTags.EVENT_PRODUCED_TIMESTAMP, new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS").format(new Date()));
        span.setTag(StandarTags.EVENT_KFK_TOPIC_PRODUCED, event.topic());
        
    
        // The span is finished before its context is injected; the context remains valid after
        // finish.
        span.finish();
    
        //Creando objecto que trackeará nuestro contexto.
        TextMap headersMapInjectAdapter = new TextMap() {
        
            @Override
            public Iterator<Map.Entry<String, String>> iterator () {
                throw new UnsupportedOperationException("iterator no soportado con Tracer.inject()");
            }
        
            @Override
            public void put (String key, String value) {
                // Headers.add appends, so any tracing headers already on the record remain
                // alongside the new ones.
                event.headers().add(key, value.getBytes(StandardCharsets.UTF_8));
            }
        };
    
        //inyectando nuestro objeto a neustra sonda.
        tracer.inject(span.context(), Format.Builtin.TEXT_MAP, headersMapInjectAdapter);
    
        //injecting our trace id as a byte header
        event.headers().add(StandarTags.EVENT_HEADERT_TAG, span.context().toTraceId().getBytes());
    }
    
    public void onAcknowledgement (RecordMetadata recordMetadata, Exception e)
    {
    
    }
    
    public void close ()
    {
    
    }
    
    public void configure (Map<String, ?> configs)
    {
        // The first tracer registered in the JVM is kept, whichever interceptor registered it.
        Tracer tracer = Configuration.fromEnv().getTracer();
        GlobalTracer.registerIfAbsent(tracer);
        
    }
}
