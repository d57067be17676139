/*
 * Tests the producer interceptors by sending one record through a freshly configured interceptor
 * and reading back the span it finished from the shared MockTracer and the headers it added to the
 * record. assertTracedSend checks what every variant tags and writes: the TO_<TOPIC> name, the
 * client and key tags, a produced timestamp and the traceid, spanid and event.kfk.traceid[bytes]
 * headers. The remaining tests cover what each variant adds: JSON leaf tags for the full
 * interceptor, switch id and MSGDTA fields for the trama one, and the log entries written when
 * parsing fails.
 */
package fif.gob.eda.interceptors;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.opentracing.mock.MockSpan;
import io.opentracing.mock.MockTracer;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.clients.producer.ProducerInterceptor;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.junit.Before;
import org.junit.Test;

public class ProducerInterceptorsTest
{
    private static final MockTracer TRACER = MockGlobalTracer.TRACER;
    
    /**
     * The two array elements give sku and qty, so the full interceptor must walk every object in
     * an array, not just the first.
     */
    private static final String JSON = "{\"order\":{\"id\":7,\"lines\":[{\"sku\":\"A1\"},{\"qty\":2}]},\"status\":\"NEW\"}";
    
    // MTI at 4-8, PAN at 44-58, processing code at 58-64, date and time at 100-110.
    private static final String MSGDTA = "ISO00200" + "x".repeat(36) + "45571234567890" + "011000" + "y".repeat(36)
            + "1217101530";
    
    @Before
    public void reset ()
    {
        TRACER.reset();
    }
    
    private static ProducerRecord<byte[], byte[]> send (ProducerInterceptor<byte[], byte[]> interceptor, String key,
                                                        String value)
    {
        // configure() is called on every fresh interceptor before onSend, as the Kafka client
        // would do.
        interceptor.configure(Collections.emptyMap());
        return interceptor.onSend(new ProducerRecord<>("orders", key.getBytes(UTF_8), value.getBytes(UTF_8)));
    }
    
    private static MockSpan lastSpan ()
    {
        // Tests that send more than once read the most recent span, the one their last send
        // finished.
        return TRACER.finishedSpans().get(TRACER.finishedSpans().size() - 1);
    }
    
    private static String header (ProducerRecord<byte[], byte[]> record, String key)
    {
        return new String(record.headers().lastHeader(key).value(), UTF_8);
    }
    
    private static MockSpan assertTracedSend (ProducerRecord<byte[], byte[]> record)
    {
        // Exactly one finished span shows a single send creates and finishes one span; reset()
        // clears the tracer before each test.
        assertEquals(1, TRACER.finishedSpans().size());
        MockSpan span = lastSpan();
        assertEquals("TO_ORDERS", span.operationName());
        assertEquals("producer-KC", span.tags().get("client.type"));
        assertEquals("producer-KC", span.tags().get("client.id"));
        assertEquals("k1", span.tags().get("event.key"));
        assertEquals("orders", span.tags().get("event.kfk.produced.topic"));
        // The pattern stands for dd/MM/yyyy HH:mm:ss.SSS; only the shape is checked because the
        // value is the current time.
        assertTrue(span.tags().get("event.produced.timestamp").toString()
                .matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d\\.\\d{3}"));
        assertEquals(span.context().toTraceId(), header(record, "traceid"));
        assertEquals(span.context().toSpanId(), header(record, "spanid"));
        assertEquals(span.context().toTraceId(), header(record, "event.kfk.traceid[bytes]"));
        return span;
    }
    
    @Test
    public void fullProducerTagsKafkaMetadataAndJsonLeaves ()
    {
        Map<String, Object> tags = assertTracedSend(send(new FullProducerInterceptor<>(), "k1", JSON)).tags();
        assertEquals("7", tags.get("id"));
        assertEquals("A1", tags.get("sku"));
        assertEquals("2", tags.get("qty"));
        assertEquals("NEW", tags.get("status"));
    }
    
    @Test
    public void standarProducerTagsKafkaMetadataOnly ()
    {
        MockSpan span = assertTracedSend(send(new StandarProducerInterceptor<>(), "k1", JSON));
        assertEquals(Set.of("client.type", "client.id", "event.key", "event.kfk.produced.topic",
                "event.produced.timestamp"), span.tags().keySet());
    }
    
    @Test
    public void tramaProducerTagsSwitchIdAndMsgdtaFields ()
    {
        // IDFILA wins over ID when both are present.
        String value = "{\"IDFILA\":\"F-1\",\"ID\":\"other\",\"MSGDTA\":\"" + MSGDTA + "\"}";
        Map<String, Object> tags = assertTracedSend(send(new TramaProducerInterceptor<>(), "k1", value)).tags();
        assertEquals("F-1", tags.get("event.switch.id"));
        assertEquals("0200", tags.get("event.trx.mti"));
        // The 14-digit PAN keeps only its last four digits, 7890, and the other ten become
        // asterisks.
        assertEquals("**********7890", tags.get("event.trx.pan"));
        assertEquals("011000", tags.get("event.trx.codprocesamiento"));
        assertEquals("1217101530", tags.get("event.trx.fechahora"));
    }
    
    @Test
    public void tramaFallsBackToIdThenNoIdAndKeepsFieldsBeforeAShortMsgdtaEnds ()
    {
        // A 50-character MSGDTA covers the MTI at 4-8 but ends before the PAN's end at 58, so the
        // MTI is tagged, the PAN is not and an event is logged.
        send(new TramaProducerInterceptor<>(), "k1", "{\"ID\":\"I-9\",\"MSGDTA\":\"" + MSGDTA.substring(0, 50) + "\"}");
        MockSpan span = lastSpan();
        assertEquals("I-9", span.tags().get("event.switch.id"));
        assertEquals("0200", span.tags().get("event.trx.mti"));
        assertFalse(span.tags().containsKey("event.trx.pan"));
        assertEquals("El evento no cumple con la columna MSGDTA, definida para la trama.",
                span.logEntries().get(0).fields().get("event"));
        
        // Without ID or IDFILA the switch id becomes NO_ID and an event is logged, but the MSGDTA
        // fields are still tagged.
        send(new TramaProducerInterceptor<>(), "k1", "{\"MSGDTA\":\"" + MSGDTA + "\"}");
        span = lastSpan();
        assertEquals("NO_ID", span.tags().get("event.switch.id"));
        assertEquals("El evento no cuenta con un ID/IDFILA para tracear en switch.",
                span.logEntries().get(0).fields().get("event"));
        assertEquals("0200", span.tags().get("event.trx.mti"));
    }
    
    @Test
    public void producersDropLineBreaksFromTheKey ()
    {
        // Both CR and LF are removed from the key before it is tagged.
        send(new FullProducerInterceptor<>(), "k\r\n1", JSON);
        assertEquals("k1", lastSpan().tags().get("event.key"));
    }
    
    @Test
    public void fullProducerLogsANonObjectValueAndStopsAtAScalarArrayElement ()
    {
        // A top-level array is not a JSON object, so the interceptor logs a parsing event instead
        // of tagging leaves.
        send(new FullProducerInterceptor<>(), "k1", "[1,2]");
        assertTrue(lastSpan().logEntries().get(0).fields().get("event").toString()
                .startsWith("Json Parsing Execption ->"));
        
        // The scalar 5 stops the walk: sku, before it, is tagged, while qty, after it, is not, and
        // an event is logged.
        send(new FullProducerInterceptor<>(), "k1", "{\"items\":[{\"sku\":\"A1\"},5,{\"qty\":2}]}");
        MockSpan span = lastSpan();
        assertEquals("A1", span.tags().get("sku"));
        assertFalse(span.tags().containsKey("qty"));
        assertTrue(span.logEntries().get(0).fields().get("event").toString()
                .startsWith("Json Parsing Execption ->"));
        
        // A tombstone's span is finished and its context written like any other.
        ProducerRecord<byte[], byte[]> tombstone = new FullProducerInterceptor<byte[], byte[]>()
                .onSend(new ProducerRecord<>("orders", null, null));
        assertEquals(lastSpan().context().toTraceId(), header(tombstone, "traceid"));
    }
}
