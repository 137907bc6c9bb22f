/*
 * Immutable record built for each native or player event; GetDescription turns its code into text
 * through nanoResults.
 */
package net.lanvarel.teldaVan.streamer;

/**
 * An event with a type, a code and parameters. Type 0 carries a status whose code is
 * a nanoResults code, type 1 network statistics, type 2 the signal built from them.
 */
public class TeldavanEvent {
    private final int type;
    private final int code;
    private final long param1;
    private final long param2;
    private final long param3;

    public TeldavanEvent(int type, int code) {
        // Short form for events that have only a type and a code; all parameters are 0.
        this(type, code, 0, 0, 0, 0);
    }

    public TeldavanEvent(int type, int code, long param1, long param2, long param3, long param4) {
        this.type = type;
        this.code = code;
        this.param1 = param1;
        this.param2 = param2;
        this.param3 = param3;
    }

    public int GetType() {
        return type;
    }

    public int GetCode() {
        return code;
    }

    public long GetParam1() {
        return param1;
    }

    public long GetParam2() {
        return param2;
    }

    public long GetParam3() {
        return param3;
    }

    public String GetDescription() {
        // The description is looked up on each call, not stored.
        return nanoResults.GetDescription(code);
    }
}
