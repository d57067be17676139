/*
 * Defines dotted string keys and two short prefixes that name tags for events, Kafka
 * acknowledgements and spans; the class holds only constants.
 */
package fif.gob.eda.tags;

public final class StandarTags {
    /**
     * Each field is set from a literal, so it is a compile-time constant that javac copies into
     * the classes using it, and changing a value requires those classes to be recompiled.
     */
    public final static String EVENT_KEY=                   "event.key";
    public final static String EVENT_KFK_TOPIC_PRODUCED=    "event.kfk.produced.topic";
    public final static String EVENT_KFK_TOPIC_CONSUMED=    "event.kfk.consumed.topic";
     
    /**
     * These two values end with an underscore instead of forming dotted keys like the others.
     */
    public final static String EVENT_TAG_FROM=              "FROM_";
    public final static String EVENT_TAG_TO=                "TO_";
    public final static String EVENT_TAG_FOLLOWS_FROM=      "FOLLOWS_FROM";

    public final static String EVENT_KFK_ACK_VALUE=         "event.kfk.firstvalue";
    public final static String EVENT_KFK_ACK_OFFSET=        "event.kfk.offset";
    public final static String EVENT_KFK_ACK_PARTITION=     "event.kfk.partition";
    public final static String EVENT_KFK_ACK_TIMESTAMP=     "event.kfk.timestamp";
     
    public final static String EVENT_CONSUMED_TIMESTAMP=    "event.consumed.timestamp";
    public final static String EVENT_PRODUCED_TIMESTAMP=    "event.produced.timestamp";

    public final static String SPAN_CLIENT_TYPE=            "client.type";
    public final static String SPAN_CLIENT_ID=              "client.id";
    public final static String SPAN_KIND_CONSUMER=          "consumer-KC";
    public final static String SPAN_KIND_PRODUCER=          "producer-KC";
    
    public final static String EVENT_HEADERT_TAG=           "event.kfk.traceid[bytes]";
}
