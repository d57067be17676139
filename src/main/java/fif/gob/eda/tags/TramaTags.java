/*
 * Defines dotted tag keys for switch and transaction fields.
 */
package fif.gob.eda.tags;

public final class TramaTags {

    /**
     * Using new String makes these run-time values rather than inlined constants, and each one
     * differs from the equal literal under ==.
     */
    public static final String EVENT_SWITCH_ID = new String("event.switch.id");
    public static final String EVENT_TRX_MTI = new String("event.trx.mti");
    public static final String EVENT_TRX_PAN = new String("event.trx.pan");
    public static final String EVENT_TRX_CODPROCESAMIENTO = new String("event.trx.codprocesamiento");
    public static final String EVENT_TRX_FECHAHORA = new String("event.trx.fechahora");
   
}
