package telemetry;

import com.google.android.gms.common.internal.TelemetryData;

import m2.i_2;

/**
 * Hands one TelemetryData to the telemetry service; the object passed to the constructor is held
 * as is.
 */
public final class TelemetryRequest implements i_2 {
    public final TelemetryData data;

    public TelemetryRequest(TelemetryData data) {
        this.data = data;
    }

    @Override
    public final void a(Object client, Object completionSource) {
        TelemetryData telemetryData = this.data;
        TelemetryServiceClient serviceClient = (TelemetryServiceClient) client;
        i3.i_2 taskSource = (i3.i_2) completionSource;
        int flags = TelemetryClient.SERVICE_FLAGS;
        ((TelemetryServiceProxy) serviceClient.C()).logTelemetry(telemetryData);
        taskSource.c(null);
    }
}
