/*
 * Matches bond number ranges against a draw result file and returns the winners as a JSON
 * response. checkWinBonds decodes a Base64 JSON descriptor that gives the file's URL, cache name,
 * MD5 and a state flag. loadCachedResult then takes the file from the MasterDataStore cache or,
 * when the cache is missing or stale and state is 1, downloads it and caches it. The file is
 * gzip-compressed JSON parsed into a Wallet, and each group number falling inside a range becomes
 * a WinBondRecord. Any failure along the way yields null.
 */
package com.jalredex.prizebondwallet.helper;

import android.util.Base64;

import com.google.android.gms.common.util.IOUtils;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.jalredex.prizebondwallet.profiles.Wallet;
import com.jalredex.prizebondwallet.profiles.WinBondRecord;
import com.jalredex.prizebondwallet.network.Network;
import com.jalredex.prizebondwallet.util.CodecUtil;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WinBondFetcher {
    /**
     * Gson target for each element of the numbers array: an inclusive range read from its From and
     * To fields.
     */
    final class NumberRange {
        @SerializedName("From")
        public int start;
        @SerializedName("To")
        public int end;
    }

    private static Wallet loadCachedResult(String url, String fileName, String fileHash, int state) {
        Wallet drawFile = null;

        try {
            Gson gson = new Gson();

            String cached = MasterDataStore.getInstance().prefs.getString(fileName, null);
            byte[] buffer = cached != null ? Base64.decode(cached, Base64.DEFAULT) : null;

            // The MD5 of the raw compressed bytes must equal FileKey, so a corrupted or outdated
            // cache entry is treated as missing.
            boolean valid = buffer != null ? CodecUtil.md5Hex(buffer).equals(fileHash) : false;
            // Only state 1 allows a download; with any other state, a missing or mismatched cache
            // gives null.
            if (!valid && state == 1) {
                buffer = Network.downloadBytes(url);
                valid = buffer != null ? CodecUtil.md5Hex(buffer).equals(fileHash) : false;

                if (valid) {
                    String masterListJson = MasterDataStore.getInstance().prefs.getString("MasterList", null);
                    masterListJson = masterListJson != null ? masterListJson : "[]";

                    // Keep at most 100 cached files, dropping the oldest one
                    List<String> masterList = gson.fromJson(masterListJson, new TypeToken<List<String>>(){}.getType());
                    // Names are appended in insertion order, so index 0 is the oldest. At 100
                    // entries, one is evicted before the new name is added, which keeps the list
                    // at 100.
                    if (masterList.size() >= 100) {
                        String oldest = masterList.get(0);
                        masterList.remove(0);

                        MasterDataStore.getInstance().editor.remove(oldest);
                        MasterDataStore.getInstance().editor.apply();
                    }

                    masterList.add(fileName);

                    // Stores the compressed bytes as Base64; the name list is committed after the
                    // file itself.
                    MasterDataStore.getInstance().editor.putString(fileName, Base64.encodeToString(buffer, Base64.DEFAULT));
                    MasterDataStore.getInstance().editor.commit();

                    MasterDataStore.getInstance().editor.putString("MasterList",gson.toJson(masterList));
                    MasterDataStore.getInstance().editor.commit();
                }
            }

            if (valid) {
                ByteArrayInputStream byteStream = new ByteArrayInputStream(buffer);
                GZIPInputStream gzipStream = new GZIPInputStream(byteStream);

                // Read the decompressed bytes
                byte[] bytes = IOUtils.toByteArray(gzipStream);

                // Decode them as UTF-8 text
                String json = new String(bytes, "UTF-8");

                gzipStream.close();
                byteStream.close();
                // The JSON must map onto Wallet, whose groups supply the ids, name and value used
                // below.
                drawFile = gson.fromJson(json, Wallet.class);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

        return drawFile;
    }

    public static JSONObject checkWinBonds(String drawMaster, JSONArray numbers){
        JSONObject response = null;
        try {
            JSONObject master = new JSONObject(CodecUtil.decodeBase64(drawMaster));
            String fileURL = master.getString("FileURL");
            String fileName = master.getString("Filename");
            String fileHash = master.getString("FileKey");
            int state = master.getInt("State");

            Wallet drawFile = loadCachedResult(fileURL, fileName, fileHash, state);

            if (drawFile != null) {
                Gson gson = new Gson();

                Type type = new TypeToken<List<NumberRange>>(){}.getType();
                List<NumberRange> ranges = gson.fromJson(numbers.toString(), type);
                List<WinBondRecord> winBonds = new ArrayList<>();

                // Ranges are inclusive at both ends and are not merged. For example, with ranges
                // 100-200 and 150-300, number 160 is added twice.
                for (NumberRange range : ranges) {
                    for (Wallet.Group group : drawFile.groups) {
                        for(int number : group.ids) {
                            if (number >= range.start && number <= range.end) {
                                // Numbers are zero-padded to six digits, so 4521 becomes "004521".
                                winBonds.add(new WinBondRecord("", drawFile.profileId, drawFile.title, drawFile.subtitle, drawFile.count, drawFile.note, group.name, String.format("%06d", number), group.value));
                            }
                        }
                    }
                }

                response = new JSONObject();
                // Fixed success fields: a draw with no matches still returns Status true with an
                // empty WinBonds array.
                response.put("Status", true);
                response.put("StatusCode", 101);
                response.put("Message", "Successfull");
                response.put("WinBonds", new JSONArray(gson.toJson(winBonds)));
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

        return response;
    }
}
