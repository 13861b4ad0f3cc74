package app.feature;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.moduleinstall.internal.ApiFeatureRequest;

import java.util.ArrayList;

import app.parcel.ParcelReader;

/**
 * Rebuilds an ApiFeatureRequest from a parcel written as a header followed by fields tagged with
 * numeric ids.
 */
public final class FeatureRequestCreator implements Parcelable.Creator<ApiFeatureRequest> {

    @Override
    public final ApiFeatureRequest createFromParcel(Parcel parcel) {
        int headerStart = ParcelReader.beginHeader(parcel);
        String externalAppId = null;
        ArrayList<Feature> features = null;
        String language = null;
        boolean callerHasSystemApi = false;
        // Fields may arrive in any order up to the end position from beginHeader. Absent fields
        // keep their null or false defaults, and unknown ids are skipped.
        while (parcel.dataPosition() < headerStart) {
            int fieldHeader = ParcelReader.readFieldHeader(parcel);
            switch (ParcelReader.getFieldId(fieldHeader)) {
                case 1:
                    features = ParcelReader.readTypedList(parcel, fieldHeader, Feature.CREATOR);
                    break;
                case 2:
                    callerHasSystemApi = ParcelReader.readBoolean(parcel, fieldHeader);
                    break;
                case 3:
                    language = ParcelReader.readString(parcel, fieldHeader);
                    break;
                case 4:
                    externalAppId = ParcelReader.readString(parcel, fieldHeader);
                    break;
                default:
                    ParcelReader.skipField(parcel, fieldHeader);
                    break;
            }
        }
        ParcelReader.finishHeader(parcel, headerStart);
        // Constructor order differs from id order: ids 1, 2, 3 and 4 are features, flag, language
        // and externalAppId.
        return new ApiFeatureRequest(features, callerHasSystemApi, language, externalAppId);
    }

    @Override
    public final ApiFeatureRequest[] newArray(int size) {
        return new ApiFeatureRequest[size];
    }
}
