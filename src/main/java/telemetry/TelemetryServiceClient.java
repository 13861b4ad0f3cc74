package telemetry;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.Feature;

import m2.h_2;

import o2.k_2;

public final class TelemetryServiceClient extends com.google.android.gms.common.internal.c_2 {
    private final k_2 clientOptions;

    public TelemetryServiceClient(Context context, Looper looper, o2.c_2 clientSettings, k_2 options, m2.c_2 connectionCallbacks, h_2 connectionFailedListener) {
        super(context, looper, 270, clientSettings, connectionCallbacks, connectionFailedListener);
        this.clientOptions = options;
    }

    @Override
    protected final String D() {
        // Must match the descriptor passed to queryLocalInterface in r, or a local binder would
        // never be recognised.
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    protected final String E() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    protected final boolean H() {
        return true;
    }

    @Override
    public final int g() {
        return 203400000;
    }

    @Override
    protected final IInterface r(IBinder binder) {
        // A null binder yields null instead of a proxy.
        if (binder == null) {
            return null;
        }
        // An in-process implementation is reused directly; a remote binder is wrapped in a new
        // TelemetryServiceProxy.
        IInterface iface = binder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
        return iface instanceof TelemetryServiceProxy ? (TelemetryServiceProxy)iface : new TelemetryServiceProxy(binder);
    }

    @Override
    public final Feature[] u() {
        return z2.d_2.b;
    }

    @Override
    protected final Bundle z() {
        // The connection bundle comes from the options given to the constructor.
        return this.clientOptions.b();
    }
}
