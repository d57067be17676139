/*
 * Before each send, starts a span named after the destination topic and tags it with the key, the
 * send time and the topic. It then parses the value as a JSON object and tags a switch id plus
 * fields cut from fixed positions of its MSGDTA string, masking the PAN slice. The span is
 * finished and its context appended to the record headers. configure must run first so that onSend
 * finds the Jaeger tracer it registers globally. Acknowledgement and close do nothing.
 */
package fif.gob.eda.interceptors;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fif.gob.eda.tags.StandarTags;
import fif.gob.eda.tags.TramaTags;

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

public class TramaProducerInterceptor<K, V>
        implements ProducerInterceptor<K, V>
{
    public ProducerRecord<K, V> onSend (ProducerRecord<K, V> record)
    {

        // This is the tracer registered by configure; if none was registered, GlobalTracer gives a
        // no-op tracer.
        Tracer tracer = GlobalTracer.get();

        Span span = tracer.buildSpan(StandarTags.EVENT_TAG_TO + record.topic().toUpperCase()).start();

        span.setTag(StandarTags.SPAN_CLIENT_TYPE, StandarTags.SPAN_KIND_PRODUCER);
        span.setTag(StandarTags.SPAN_CLIENT_ID, StandarTags.SPAN_KIND_PRODUCER);

        try
        {
            // CR and LF are stripped from the key text; a null or non-byte[] key gives the text
            // null.
            span.setTag(StandarTags.EVENT_KEY, new String((byte[]) record.key(), StandardCharsets.UTF_8).replace("\n", "").replace("\r", ""));
        }
        catch (Exception e)
        {
            span.setTag(StandarTags.EVENT_KEY, "null");
        }
        span.setTag(StandarTags.EVENT_PRODUCED_TIMESTAMP, new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS").format(new Date()));
        span.setTag(StandarTags.EVENT_KFK_TOPIC_PRODUCED, record.topic());

        try
        {
            span.setTag(StandarTags.EVENT_KEY, new String((byte[]) record.key(), StandardCharsets.UTF_8).replace("\n", "").replace("\r", ""));
        }
        catch (Exception e)
        {
            span.setTag(StandarTags.EVENT_KEY, "null");
        }

        try
        {
            String value = new String((byte[]) record.value(), StandardCharsets.UTF_8);
            // A value that is null, not a byte[], or not a JSON object throws and reaches the
            // outer catch, which leaves only the log entry.
            JsonObject obj = new JsonParser().parse(value).getAsJsonObject();

            //Tagueamos el IDFILA/ID para trackear en SWITCH
            String id = "NO_ID";
            boolean error = false;

            // The id is taken from IDFILA first and from ID only if IDFILA is missing. For
            // {"ID":"7"}, get("IDFILA") is null, getAsString throws NullPointerException, and id
            // becomes 7.
            try
            {
                id = obj.get("IDFILA").getAsString();
            }
            catch (NullPointerException e)
            {
                error = true;
            }

            try
            {
                if (error)
                    id = obj.get("ID").getAsString();
            }
            catch (NullPointerException e)
            {
                // If both fields are missing, id stays NO_ID and the span gets this log entry.
                span.log("El evento no cuenta con un ID/IDFILA para tracear en switch.");
            }

            span.setTag(TramaTags.EVENT_SWITCH_ID, id);

            //Tagueamos el MT Indicator (MESSAGE TYPE INDICATOR) - MSGDTA
            String msgdta = obj.get("MSGDTA").getAsString();
            // If MSGDTA is missing, the outer catch handles the exception after the switch id tag
            // is set. Each slice needs the string to be long enough: a 60-character MSGDTA tags
            // the message type and PAN, then throws at the 58–64 slice.
            span.setTag(TramaTags.EVENT_TRX_MTI,msgdta.substring(4, 8));

            //Tagueamos el PAN (PRIMARY ACCOUNT NUMBER) - MSGDTA
            span.setTag(TramaTags.EVENT_TRX_PAN,maskPan(msgdta.substring(44, 58)));

            //Tagueamos el CODIGO DE PROCESAMIENTO - MSGDTA
            span.setTag(TramaTags.EVENT_TRX_CODPROCESAMIENTO,msgdta.substring(58, 64));

            //Tagueamos el FECHA HORA - MSGDTA
            span.setTag(TramaTags.EVENT_TRX_FECHAHORA,msgdta.substring(100, 110));

        }
        catch (Exception e)
        {
            //Excepción en caso la trama no tenga una columna MSGDTA válida
            span.log("El evento no cumple con la columna MSGDTA, definida para la trama.");
        }

        //FIN DEL PARSER JSON

        //Corte de Objeto
        span.finish();

        //Creando objecto que trackeará nuestro contexto.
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
                record.headers().add(key, value.getBytes(StandardCharsets.UTF_8));
            }
        };

        //inyectando nuestro objeto a neustra sonda.
        tracer.inject(span.context(), Format.Builtin.TEXT_MAP, headersMapInjectAdapter);

        //injecting our trace id as a byte header
        record.headers().add(StandarTags.EVENT_HEADERT_TAG, span.context().toTraceId().getBytes());

        return record;
    }

    /**
     * Replaces every character except the last four with '*'. For "12345678901234", 10 asterisks
     * are followed by "1234". A string of four or fewer characters is returned unchanged, and an
     * empty string gives an empty string.
     */
    private static String maskPan (String pan)
    {
        int visible = Math.min(4, pan.length());
        StringBuilder masked = new StringBuilder();
        for (int i = 0; i < pan.length() - visible; i++)
        {
            masked.append('*');
        }
        return masked.append(pan.substring(pan.length() - visible)).toString();
    }

    public void onAcknowledgement (RecordMetadata recordMetadata, Exception e)
    {
    
    }
    
    public void close ()
    {
    
    }
    
    @Override
    public void configure (Map<String, ?> map)
    {
        // Configuration.fromEnv reads JAEGER_* variables, and registerIfAbsent keeps the first
        // tracer registered in the JVM.
        Tracer tracer = Configuration.fromEnv().getTracer();
        GlobalTracer.registerIfAbsent(tracer);
    
    }
}
