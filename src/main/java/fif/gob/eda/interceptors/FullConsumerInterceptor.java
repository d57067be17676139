/*
 * For each consumed record, builds a span named after the topic and links it to the context
 * carried in the record's headers. It tags the span with record metadata and with every scalar
 * field of a JSON value, finishes it, and then writes the new span's context back into the
 * record's headers. configure must run first: it builds a Jaeger tracer from environment variables
 * and registers it globally, and onConsume reads that global tracer for every record. The batch is
 * returned with only these headers added; commit and close do nothing.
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FullConsumerInterceptor<K, V>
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
        
        // The span name is EVENT_TAG_FROM followed by the upper-cased topic, so topic orders gives
        // EVENT_TAG_FROM + "ORDERS".
        Tracer.SpanBuilder spanBuilder = tracer.buildSpan(StandarTags.EVENT_TAG_FROM + event.topic().toUpperCase());
        
        // This is a read-only view of the record headers for extract; put throws, so the adapter
        // cannot be used to inject.
        TextMap headersMapExtractAdapter = new TextMap()
        {
            final Map<String, String> map = new HashMap<>();
            
            @Override
            public Iterator<Map.Entry<String, String>> iterator ()
            {
                // Headers are copied into the map in order, so when a key repeats (each hop
                // appends its own context) extract sees the last one added. A header with a null
                // value maps to null.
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
        
        // extract can give null when the headers carry no tracing context; the span is then
        // started without an explicit parent.
        SpanContext parentContext = tracer.extract(Format.Builtin.TEXT_MAP, headersMapExtractAdapter);
        
        if (parentContext != null)
        {
            // The producer context is attached both as the child-of parent and as a follows-from
            // reference.
            spanBuilder.asChildOf(parentContext);
            spanBuilder.addReference(References.FOLLOWS_FROM, parentContext);
        }
        
        Span span = spanBuilder.start();
        
        span.setTag(StandarTags.SPAN_CLIENT_TYPE, StandarTags.SPAN_KIND_CONSUMER);
        span.setTag(StandarTags.SPAN_CLIENT_ID, StandarTags.SPAN_KIND_CONSUMER);
        try
        {
            // A key that is null or not a byte[] throws here, and the tag falls back to the text
            // null.
            span.setTag(StandarTags.EVENT_KEY, new String((byte[]) event.key(), StandardCharsets.UTF_8));
        }
        catch (Exception e)
        {
            span.setTag(StandarTags.EVENT_KEY, "null");
        }
        span.setTag(StandarTags.EVENT_KFK_ACK_PARTITION, event.partition());
        span.setTag(StandarTags.EVENT_KFK_ACK_OFFSET, event.offset());
        span.setTag(StandarTags.EVENT_KFK_TOPIC_CONSUMED, event.topic());
        // The record timestamp, in milliseconds, is formatted in the JVM default time zone. A new
        // SimpleDateFormat is built for each call because that class is not thread-safe.
        span
                .setTag(StandarTags.EVENT_KFK_ACK_TIMESTAMP,
                        new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS").format(new Date(event.timestamp())));
        // The local clock at consumption time; the gap between this tag and the timestamp tag
        // above is the record's delay.
        span.setTag(StandarTags.EVENT_CONSUMED_TIMESTAMP, new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS").format(new Date()));
        
        try
        {
            String json = new String((byte[]) event.value(), StandardCharsets.UTF_8);
            JSONObject jsonObject = new JSONObject(json);
            // A value that is not a JSON object, or a null or non-byte[] value, only logs the
            // error. Tags set before a failure stay on the span.
            this.recursiveJsonRead(jsonObject, span);
        }
        catch (Exception e)
        {
            span.log("Json Parsing Execption ->" + e.getMessage());
        }
        
        //Corte de Objeto
        span.finish();
        
        //Creando objecto que trackeará nuestro contexto.
        TextMap headersMapInjectAdapter = new TextMap()
        {
            // These are the consumed record's own headers, so the injected context travels with
            // the record to whatever reads it next.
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
    
    /**
     * Walks a JSON tree and tags each scalar under its own key, dropping the parent path.
     * {"a":1,"b":{"c":"x"},"d":[{"e":true}]} gives tags a=1, c=x and e=true, so equal keys at
     * different depths share one tag name. A non-JSON input adds no tags.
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
                        // Numbers, booleans and JSON null are all tagged as their toString text.
                        span.setTag(key, ((JSONObject) input).get(key).toString());
                    }
                }
                else
                {
                    // The array is re-parsed from its text, and the walk continues over that copy.
                    recursiveJsonRead(new JSONArray(((JSONObject) input).get(key).toString()), span);
                }
            }
        }
        if (input instanceof JSONArray)
        {
            for (int i = 0; i < ((JSONArray) input).length(); i++)
            {
                // Every array element must be an object; getJSONObject throws JSONException
                // otherwise, which ends the walk and leaves earlier tags in place.
                recursiveJsonRead(((JSONArray) input).getJSONObject(i), span);
            }
        }
        
    }
    
    public void onCommit (Map<TopicPartition, OffsetAndMetadata> offsets)
    {
    
    }
    
    public void close ()
    {
    
    }
    
    public void configure (Map<String, ?> configs)
    {
        
        // Configuration.fromEnv reads the JAEGER_* environment variables. registerIfAbsent means
        // the first interceptor configured in the JVM decides the tracer used by all of them.
        Tracer tracer = Configuration.fromEnv().getTracer();
        GlobalTracer.registerIfAbsent(tracer);
    }
    
}
