/*
 * Tests the three consumer interceptors by replaying what a producer would have sent. produced()
 * runs a record through the standard producer interceptor, keeps the span it finished and copies
 * its headers into a ConsumerRecord. consume() then hands a batch of such records to an
 * interceptor and returns the spans it finished. The shared MockTracer is reset before each test
 * and after each produced() call, so consume() sees only consumer spans, in record order.
 * assertTracedConsume checks the parent link, the Kafka metadata tags and the headers the consumer
 * appends for the first record.
 */
package fif.gob.eda.interceptors;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.opentracing.mock.MockSpan;
import io.opentracing.mock.MockTracer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.kafka.clients.consumer.ConsumerInterceptor;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.producer.ProducerInterceptor;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.apache.kafka.common.record.TimestampType;
import org.junit.Before;
import org.junit.Test;

public class ConsumerInterceptorsTest
{
    /**
     * Reading MockGlobalTracer.TRACER runs that class's static block, which registers the tracer
     * with GlobalTracer before any interceptor here is configured.
     */
    private static final MockTracer TRACER = MockGlobalTracer.TRACER;
    
    private static final String JSON = "{\"order\":{\"id\":7,\"lines\":[{\"sku\":\"A1\"}]},\"status\":\"NEW\"}";
    
    private static final long TIMESTAMP = 1700000000123L;
    
    /**
     * Holds one producer span per produced() call, in call order, so index 0 belongs to the first
     * record a test builds.
     */
    private final List<MockSpan> producerSpans = new ArrayList<>();
    
    @Before
    public void reset ()
    {
        // The tracer is static and shared by every test, so its finished spans must be cleared or
        // counts such as the single span in assertTracedConsume would include earlier tests.
        TRACER.reset();
    }
    
    /**
     * A null text stays null, so tests can build a record with a null key or a tombstone with a
     * null value.
     */
    private static byte[] bytes (String text)
    {
        return text == null ? null : text.getBytes(UTF_8);
    }
    
    /**
     * A record as the consumer reads it, carrying the headers that a producer interceptor wrote.
     */
    private ConsumerRecord<byte[], byte[]> produced (String key, String value)
    {
        ProducerInterceptor<byte[], byte[]> producer = new StandarProducerInterceptor<>();
        producer.configure(Collections.emptyMap());
        ProducerRecord<byte[], byte[]> sent = producer.onSend(new ProducerRecord<>("orders", bytes(key), bytes(value)));
        // Index 0 is this send's span, because the tracer is empty here: reset() runs before each
        // test and after every earlier produced() call.
        producerSpans.add(TRACER.finishedSpans().get(0));
        // Clearing the producer span keeps it out of the list that consume() later returns.
        TRACER.reset();
        // The producer's headers (its trace context) become the consumer record's headers, where
        // the consumer interceptor then adds its own.
        return record(key, value, new RecordHeaders(sent.headers().toArray()));
    }
    
    private static ConsumerRecord<byte[], byte[]> record (String key, String value, RecordHeaders headers)
    {
        // Partition 3, offset 42 and TIMESTAMP are the values assertTracedConsume expects in the
        // span tags; the two -1 arguments are the serialized key and value sizes.
        return new ConsumerRecord<>("orders", 3, 42L, TIMESTAMP, TimestampType.CREATE_TIME, -1, -1, bytes(key),
                bytes(value), headers, Optional.empty());
    }
    
    @SafeVarargs
    private static List<MockSpan> consume (ConsumerInterceptor<byte[], byte[]> interceptor,
                                           ConsumerRecord<byte[], byte[]>... records)
    {
        interceptor.configure(Collections.emptyMap());
        // All records go into one partition's list, so they reach the interceptor in the order
        // given.
        ConsumerRecords<byte[], byte[]> batch = new ConsumerRecords<>(
                Map.of(new TopicPartition("orders", 3), List.of(records)), Map.of());
        // The interceptor must hand back every record it was given, not just trace them.
        assertEquals(records.length, interceptor.onConsume(batch).count());
        return TRACER.finishedSpans();
    }
    
    private static List<String> headers (ConsumerRecord<byte[], byte[]> record, String key)
    {
        List<String> values = new ArrayList<>();
        // headers(key) yields every header with that key in the order added, so the list shows the
        // producer's values before the consumer's.
        for (Header header : record.headers().headers(key))
        {
            values.add(new String(header.value(), UTF_8));
        }
        return values;
    }
    
    private MockSpan assertTracedConsume (ConsumerRecord<byte[], byte[]> record, List<MockSpan> spans)
    {
        assertEquals(1, spans.size());
        MockSpan span = spans.get(0);
        MockSpan producerSpan = producerSpans.get(0);
        assertEquals("FROM_ORDERS", span.operationName());
        // Same trace id and the producer span as parent means the consumer extracted the context
        // the producer wrote into the headers.
        assertEquals(producerSpan.context().traceId(), span.context().traceId());
        assertEquals(producerSpan.context().spanId(), span.parentId());
        Map<String, Object> tags = span.tags();
        assertEquals("consumer-KC", tags.get("client.type"));
        assertEquals("consumer-KC", tags.get("client.id"));
        assertEquals("k1", tags.get("event.key"));
        // assertEquals compares boxed objects, so the partition tag must be an Integer 3 and the
        // offset tag a Long 42; a Long 3 would fail.
        assertEquals(3, tags.get("event.kfk.partition"));
        assertEquals(42L, tags.get("event.kfk.offset"));
        assertEquals("orders", tags.get("event.kfk.consumed.topic"));
        // The expected text uses this pattern and the JVM's default time zone, so the tag must be
        // formatted the same way to match.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS").format(new Date(TIMESTAMP)),
                tags.get("event.kfk.timestamp"));
        assertTrue(tags.containsKey("event.consumed.timestamp"));
        // The consumer's context headers follow the producer's.
        assertEquals(List.of(producerSpan.context().toSpanId(), span.context().toSpanId()), headers(record, "spanid"));
        // Both headers carry the consumer span's trace id, which equals the producer's because the
        // consumer span is its child.
        assertEquals(List.of(span.context().toTraceId(), span.context().toTraceId()),
                headers(record, "event.kfk.traceid[bytes]"));
        return span;
    }
    
    @Test
    public void fullConsumerTracesAChildSpanWithKafkaMetadataAndJsonLeaves ()
    {
        ConsumerRecord<byte[], byte[]> record = produced("k1", JSON);
        Map<String, Object> tags = assertTracedConsume(record, consume(new FullConsumerInterceptor<>(), record)).tags();
        assertEquals("7", tags.get("id"));
        assertEquals("A1", tags.get("sku"));
        assertEquals("NEW", tags.get("status"));
    }
    
    @Test
    public void standarConsumerTracesAChildSpanWithKafkaMetadataOnly ()
    {
        ConsumerRecord<byte[], byte[]> record = produced("k1", JSON);
        MockSpan span = assertTracedConsume(record, consume(new StandarConsumerInterceptor<>(), record));
        // An exact key set proves this interceptor adds no JSON leaf tags, unlike the full one.
        assertEquals(Set.of("client.type", "client.id", "event.key", "event.kfk.partition", "event.kfk.offset",
                "event.kfk.consumed.topic", "event.kfk.timestamp", "event.consumed.timestamp"), span.tags().keySet());
    }
    
    @Test
    public void connectConsumerFinishesOneChildSpanPerRecord ()
    {
        // Each record has its own producer span, and each consumer span must be parented to the
        // span of its own record, not to the first one.
        List<MockSpan> spans = consume(new ConnectConsumerInterceptor<>(), produced("k1", JSON), produced("k2", JSON));
        assertEquals(2, spans.size());
        assertEquals(producerSpans.get(0).context().spanId(), spans.get(0).parentId());
        assertEquals(producerSpans.get(1).context().spanId(), spans.get(1).parentId());
    }
    
    @Test
    public void aRecordWithoutContextGivesARootSpanAndNullKeysAndValuesAreTraced ()
    {
        ConsumerRecord<byte[], byte[]> tombstone = record("k1", null, new RecordHeaders());
        List<MockSpan> spans = consume(new FullConsumerInterceptor<>(), record(null, JSON, new RecordHeaders()), tombstone);
        // The tombstone is the second record, so its span is spans.get(1); with no context headers
        // it gets just one traceid header, the consumer's.
        assertEquals(List.of(spans.get(1).context().toTraceId()), headers(tombstone, "event.kfk.traceid[bytes]"));
        MockSpan span = spans.get(0);
        // A MockSpan parent id of 0 with no references means the span was started as a root, since
        // no context could be extracted.
        assertEquals(0, span.parentId());
        assertTrue(span.references().isEmpty());
        // A null key is tagged as the text "null" rather than being left out.
        assertEquals("null", span.tags().get("event.key"));
    }
}
