/*
 * Reads the CUE data JSON file named by a string resource on the network executor and parses it
 * with Gson into CUEData. The result is posted to one LiveData, which every loadData call returns.
 * Each call schedules a fresh read, so observers of the shared LiveData see the latest parse,
 * whether it succeeded or failed.
 */
package com.selrodor.live.repository;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.selrodor.live.AppConfig;
import com.selrodor.live.R;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.utils.AppExecutors;
import com.selrodor.live.utils.FileUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class CueDataRepository {
    private static final String logTag = AppConfig.TAG;
    private final Gson gson = new Gson();

    private final Context context;
    private final MutableLiveData<CUEData> dataResult = new MutableLiveData<>();

    public CueDataRepository(@NonNull Context context) {
        this.context = context;
    }

    /**
     * Returns at once, and the value arrives later through postValue. A null or empty read posts
     * nothing, so observers keep the previous value; malformed JSON posts null.
     */
    public LiveData<CUEData> loadData() {
        AppExecutors.getInstance().getNetworkExecutor().execute(new Runnable() {
            @Override
            public final void run() {
                final String json = readDataJson(CueDataRepository.this);

                // проверка на нульность в любом случае
                if (TextUtils.isEmpty(json)) {
                    return;
                }

                final CUEData data;
                try {
                    data = gson.fromJson(json, CUEData.class);
                    dataResult.postValue(data);
                } catch (JsonSyntaxException e) {
                    dataResult.postValue(null);
                }
            }
        });

        return dataResult;
    }

    static String readDataJson(CueDataRepository cueDataRepository) {
        return FileUtils.readFile(cueDataRepository.context, cueDataRepository.context.getString(R.string.cue_data_json_file));
    }
}
