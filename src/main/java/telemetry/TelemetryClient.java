package telemetry;

import android.content.Context;

import com.google.android.gms.common.api.internal.g_2;
import com.google.android.gms.common.internal.TelemetryData;

import i3.h_2;

import o2.j_2;
import o2.k_2;

public final class TelemetryClient extends l2.d_2 implements j_2 {
    private static final l2.a_2.g_2 CLIENT_KEY;
    private static final l2.a_2.a_3 CLIENT_BUILDER;
    private static final l2.a_2 API;
    public static final int SERVICE_FLAGS = 0;

    static {
        // The key is built first because both the static field and the API constructor need the
        // same instance.
        l2.a_2.g_2 clientKey = new l2.a_2.g_2();
        CLIENT_KEY = clientKey;
        CLIENT_BUILDER = new TelemetryClientBuilder();
        API = new l2.a_2("ClientTelemetry.API", CLIENT_BUILDER, clientKey);
    }

    public TelemetryClient(Context context, k_2 options) {
        super(context, API, options, l2.d_2.a_2.c);
    }

    @Override
    public final h_2 a(TelemetryData data) {
        // Every call wraps the data in a new TelemetryRequest; the returned h_2 is whatever e
        // gives back for the built request.
        g_2.a_2 builder = g_2.a();
        builder.d(z2.d_2.a);
        builder.c(false);
        builder.b(new TelemetryRequest(data));
        return this.e(builder.a());
    }
}
