/*
 * Decides whether a newer app version is published. It reads the status URL from the
 * APP_UPDATE_URL setting and fetches it through the network service. It then parses a JSON list of
 * UpdateData, takes the entry whose market id is "1", and compares that entry's version with a
 * fixed local version string. getUpdateStatus blocks the calling thread until the response is
 * parsed. Any failure yields a result with status UNKNOWN instead of an exception.
 */
package com.obdaro.android.tools.data;

import android.content.Context;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.content.data.UpdateData;
import com.obdaro.mlndata.network.OkNetwork;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import rx.functions.Func1;

public class UpdateUtils {


    public static UpdateVersionInfo getUpdateStatus(final Context context) {
        UpdateVersionInfo updateInfo = new UpdateVersionInfo();

        String playStatusURL = MobileLocalNews.getSettingRetriever()
                .getSettingForKey("APP_UPDATE_URL")
                .orNull();

        // With no URL, or an empty one, the default info is returned: status UNKNOWN and a null
        // url and version.
        if (playStatusURL != null && playStatusURL.length() > 0) {
            try {
                updateInfo = MobileLocalNews.getNetworkService().getUrl(playStatusURL)
                        .compose(OkNetwork.AS_INPUT_STREAM)
                        .map(new Func1<InputStream, UpdateVersionInfo>() {
                            @Override
                            public UpdateVersionInfo call(InputStream inputStream) {
                                // Any IOException is wrapped so it can leave the Func1; the catch
                                // of Throwable below then turns every failure into the default
                                // info.
                                try {
                                    UpdateVersionInfo info = parseUpdateInfo(context, inputStream);
                                    inputStream.close();
                                    return info;
                                } catch( IOException ioe ) {
                                    throw new RuntimeException("Failed to parse Update Information", ioe);
                                }
                            }
                        }).toBlocking()
                        .first();
            } catch (Throwable hiddenE) {
                // Ignored
            }
        }

        return updateInfo;
    }

    private static UpdateVersionInfo parseUpdateInfo(Context context,
                                                     InputStream is) throws JsonParseException, IOException {
        String remoteVersion = null;
        UpdateVersionInfo updateInfo = new UpdateVersionInfo();
        try {
            Type listType = new TypeToken<ArrayList<UpdateData>>() {
            }.getType();

            List<UpdateData> datas = DataUtils.gson().fromJson(
                    new InputStreamReader(is),
                    listType);

            if (datas != null && !datas.isEmpty()) {
                // When several entries have market id "1", the last one wins. A parse failure
                // leaves remoteVersion null.
                for( UpdateData data : datas ) {
                    if( data.getMarketId().equals("1")) {
                        remoteVersion = data.getLatestVersion();
                    }
                }
            }
        } catch (Exception hiddenE) {
            // Failed to Read Version...
        }

        String currentVersion = "v4.27.0.7";

        updateInfo.url = "https://play.google.com/store/apps/details?id=YOUR_APP_ID";
        updateInfo.version = remoteVersion;

        // The status is only computed when a remote version was found; otherwise it keeps the
        // UNKNOWN default.
        if( remoteVersion != null && remoteVersion.length() > 0 ) {
            if( currentVersion != null ) {
                updateInfo.status = setStatus(currentVersion, remoteVersion);
            }
        }

        return updateInfo;
    }

    private static UpdateStatus setStatus(String currentVersion,
                                          String remoteVersion)
    {
        UpdateStatus status = null;
        if( currentVersion.equals( remoteVersion )) {
            status = UpdateStatus.UP_TO_DATE;
        } else {
            String [] remoteVersionParts = remoteVersion.split("\\.");
            String [] localVersionParts = currentVersion.split("\\.");

            for( int i = 0; i < remoteVersionParts.length; i++ ) {
                String remotePart = remoteVersionParts[i];
                if(i <= localVersionParts.length-1) {
                    String localPart = localVersionParts[i];

                    try {
                        int remoteSpotValue = Integer.parseInt(remotePart.replaceFirst("^v", ""));
                        int localSpotValue = Integer.parseInt(localPart.replaceFirst("^v", ""));

                        if (remoteSpotValue > localSpotValue) {
                            status = UpdateStatus.UPDATE_AVAILABLE;
                            break;
                        } else if (remoteSpotValue < localSpotValue) {
                            status = UpdateStatus.UP_TO_DATE;
                            break;
                        }
                    } catch (Exception hiddenE) {
                        status = UpdateStatus.UNKNOWN;
                        break;
                    }
                } else {
                    status = UpdateStatus.UPDATE_AVAILABLE;
                    break;
                }
            }

            // All remote parts matched and the remote version is no longer than the local one; for
            // example, remote "4.27" against local "4.27.0" is treated as up to date.
            if( status == null ) {
                status = UpdateStatus.UP_TO_DATE;
            }

        }

        return status;
    }

    public enum UpdateStatus {
        UPDATE_AVAILABLE,UP_TO_DATE,UNKNOWN
    }


    /**
     * Defaults to UNKNOWN with a null url and version until a remote version has been parsed.
     */
    public static class UpdateVersionInfo {
        public UpdateStatus status = UpdateStatus.UNKNOWN;
        public String url;
        public String version;
    }
}
