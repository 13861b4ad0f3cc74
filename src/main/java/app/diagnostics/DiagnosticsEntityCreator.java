package app.diagnostics;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.server.FavaDiagnosticsEntity;

import p2.a_2;

public final class DiagnosticsEntityCreator implements Parcelable.Creator
{
	public final FavaDiagnosticsEntity createFromParcel(Parcel parcel)
	{
		int validate = a_2.G(parcel);
		// Fields absent from the parcel keep these defaults: 0, null, 0.
		int diagnosticsStatus = 0;
		String eventTypeString = null;
		int diagnosticsStatusLevel = 0;
		// Reads until the end offset from a_2.G; field ids other than 1 to 3 go to a_2.F.
		while(parcel.dataPosition() < validate)
		{
			int n = a_2.y(parcel);
			switch(a_2.u(n)) {
				case 1 -> diagnosticsStatus = a_2.A(parcel, n);
				case 2 -> eventTypeString = a_2.o(parcel, n);
				case 3 -> diagnosticsStatusLevel = a_2.A(parcel, n);
				default -> a_2.F(parcel, n);
			}
		}
		a_2.t(parcel, validate);
		return new FavaDiagnosticsEntity(diagnosticsStatus, eventTypeString, diagnosticsStatusLevel);
	}

	public final FavaDiagnosticsEntity[] newArray(int n)
	{
		return new FavaDiagnosticsEntity[n];
	}
}
