/*
 * Before each record is sent, starts a span named after the destination topic and tags it with the
 * key, the send time, the topic and every scalar field of a JSON value. It then finishes the span
 * and writes its context into the record's headers so that a consumer can continue the trace.
 * configure builds a Jaeger tracer from environment variables and registers it globally, and
 * onSend uses that global tracer. Acknowledgement and close do nothing.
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
    Utilizar esta interceptor si se requiere capturar de manera detallada
    los eventos del productor.
    Lógica trackea eventos en JSON y registra el contenido de estos.
     */

public class FullProducerInterceptor<K, V>
        implements ProducerInterceptor<K, V>
{
    public ProducerRecord<K, V> onSend (ProducerRecord<K, V> record)
    {
        createInjectProducerSpan(record, GlobalTracer.get());
        return record;
    }
    
    private void createInjectProducerSpan (final ProducerRecord<K, V> event, Tracer tracer)
    {
        // No parent is added explicitly; the name is EVENT_TAG_TO followed by the upper-cased
        // topic.
        Span span = tracer.buildSpan(StandarTags.EVENT_TAG_TO + event.topic().toUpperCase()).start();
        
        span.setTag(StandarTags.SPAN_CLIENT_TYPE, StandarTags.SPAN_KIND_PRODUCER);
        span.setTag(StandarTags.SPAN_CLIENT_ID, StandarTags.SPAN_KIND_PRODUCER);
        try
        {
            // CR and LF are removed so the key tag stays on one line. A key that is null or not a
            // byte[] falls back to the text null.
            span.setTag(StandarTags.EVENT_KEY, new String((byte[]) event.key(), StandardCharsets.UTF_8).replace("\n", "").replace("\r", ""));
        }
        catch (Exception e)
        {
            span.setTag(StandarTags.EVENT_KEY, "null");
        }
        // Send time comes from the local clock, formatted in the JVM default time zone.
        span.setTag(StandarTags.EVENT_PRODUCED_TIMESTAMP, new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS").format(new Date()));
        span.setTag(StandarTags.EVENT_KFK_TOPIC_PRODUCED, event.topic());
        
        try
        {
            String json = new String((byte[]) event.value(), StandardCharsets.UTF_8);
            JSONObject jsonObject = new JSONObject(json);
            // A value that is not a JSON object, or a null or non-byte[] value, only logs the
            // error. Tags set before a failure remain.
            this.recursiveJsonRead(jsonObject, span);
        }
        catch (Exception e)
        {
            span.log("Json Parsing Execption ->" + e.getMessage());
        }
        
        span.finish();
        
        TextMap headersMapInjectAdapter = new TextMap()
        {
            
            @Override
            public Iterator<Map.Entry<String, String>> iterator ()
            {
                throw new UnsupportedOperationException("iterator no soportado con Tracer.inject()");
            }
            
            @Override
            public void put (String key, String value)
            {
                // Headers.add appends, so a record that already carries tracing headers keeps both
                // copies. FullConsumerInterceptor's extract adapter keeps the last value per key.
                event.headers().add(key, value.getBytes(StandardCharsets.UTF_8));
            }
        };
        
        tracer.inject(span.context(), Format.Builtin.TEXT_MAP, headersMapInjectAdapter);
        
        //injecting our trace id as a byte header
        event.headers().add(StandarTags.EVENT_HEADERT_TAG, span.context().toTraceId().getBytes());
    }
    
    public void onAcknowledgement (RecordMetadata recordMetadata, Exception e)
    {
    
    }
    
    /**
     * Uses the same walk as FullConsumerInterceptor: scalars are tagged under their own key
     * without the parent path. {"x":{"y":2}} gives the single tag y=2.
     */
    public void recursiveJsonRead (Object input, Span span)
            throws JSONException
    {
        if (input instanceof JSONObject)
        {
            Iterator<String> keys = ((JSONObject) input).keys();
            while (keys.hasNext())
            {
                String key = keys.next();
                if (!(((JSONObject) input).get(key) instanceof JSONArray))
                {
                    if (((JSONObject) input).get(key) instanceof JSONObject)
                    {
                        recursiveJsonRead(((JSONObject) input).get(key), span);
                    }
                    else
                    {
                        span.setTag(key, ((JSONObject) input).get(key).toString());
                    }
                }
                else
                {
                    recursiveJsonRead(new JSONArray(((JSONObject) input).get(key).toString()), span);
                }
            }
        }
        if (input instanceof JSONArray)
        {
            for (int i = 0; i < ((JSONArray) input).length(); i++)
            {
                // An array element that is not an object throws JSONException, which reaches
                // onSend's catch and is only logged.
                recursiveJsonRead(((JSONArray) input).getJSONObject(i), span);
            }
        }
        
    }
    
    public void close ()
    {
    
    }
    
    public void configure (Map<String, ?> configs)
    {
        // The first tracer registered in the JVM wins, whichever interceptor registered it.
        Tracer tracer = Configuration.fromEnv().getTracer();
        GlobalTracer.registerIfAbsent(tracer);
        
    }
    
}
