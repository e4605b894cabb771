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
    final class NumberRange {
        @SerializedName("From")
        public int start;
        @SerializedName("To")
        public int end;
    }

    private static Wallet loadCachedResult(String mUrl, String mKey, String mFkey, int mState) {
        Wallet mList = null;

        try {
            Gson mGson = new Gson();

            String mData = MasterDataStore.getInstance().prefs.getString(mKey, null);
            byte[] mBuffer = mData != null ? Base64.decode(mData, Base64.DEFAULT) : null;

            boolean mValid = mBuffer != null ? CodecUtil.md5Hex(mBuffer).equals(mFkey) : false;
            if (!mValid && mState == 1) {
                Network network = new Network();
                mBuffer = network.downloadBytes(mUrl);
                mValid = mBuffer != null ? CodecUtil.md5Hex(mBuffer).equals(mFkey) : false;

                if (mValid) {
                    String mMasterList = MasterDataStore.getInstance().prefs.getString("MasterList", null);
                    mMasterList = mMasterList != null ? mMasterList : "[]";

                    // Keep at most 100 cached files, dropping the oldest one
                    List<String> mMasterList2 = mGson.fromJson(mMasterList, new TypeToken<List<String>>(){}.getType());
                    if (mMasterList2.size() >= 100) {
                        String mTemp = mMasterList2.get(0);
                        mMasterList2.remove(0);

                        MasterDataStore.getInstance().editor.remove(mTemp);
                        MasterDataStore.getInstance().editor.apply();
                    }

                    mMasterList2.add(mKey);

                    MasterDataStore.getInstance().editor.putString(mKey, Base64.encodeToString(mBuffer, Base64.DEFAULT));
                    MasterDataStore.getInstance().editor.commit();

                    MasterDataStore.getInstance().editor.putString("MasterList",mGson.toJson(mMasterList2));
                    MasterDataStore.getInstance().editor.commit();
                }
            }

            if (mValid) {
                ByteArrayInputStream mByteInputStream            = new ByteArrayInputStream(mBuffer);
                GZIPInputStream      mByteInputGzipStream        = new GZIPInputStream(mByteInputStream);

                // Read the decompressed bytes
                byte[] mTemp = null;
                mTemp = IOUtils.toByteArray(mByteInputGzipStream);

                // Decode them as UTF-8 text
                String fine = new String(mTemp, "UTF-8");

                mByteInputGzipStream.close();
                mByteInputStream.close();
                mList = mGson.fromJson(fine, Wallet.class);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

        return mList;
    }

    public static JSONObject checkWinBonds(String data, JSONArray numbers){
        JSONObject response = null;
        try {
            JSONObject wallet = new JSONObject(CodecUtil.decodeBase64(data));
            String fileURL = wallet.getString("FileURL");
            String fileName = wallet.getString("Filename");
            String fileHash = wallet.getString("FileKey");
            int state = wallet.getInt("State");

            Wallet mList = loadCachedResult(fileURL, fileName, fileHash, state);

            if (mList != null) {
                Gson mGson = new Gson();

                Type type = new TypeToken<List<NumberRange>>(){}.getType();
                List<NumberRange> mRanges = mGson.fromJson(numbers.toString(), type);
                List<WinBondRecord> mBill = new ArrayList<>();

                for (NumberRange mRange : mRanges) {
                    for (Wallet.Group mCat : mList.groups) {
                        for(int mNumber : mCat.ids) {
                            if (mNumber >= mRange.start && mNumber <= mRange.end) {
                                mBill.add(new WinBondRecord("", mList.profileId, mList.title, mList.subtitle, mList.count, mList.note, mCat.name, String.format("%06d", mNumber), mCat.value));
                            }
                        }
                    }
                }

                response = new JSONObject();
                response.put("Status", true);
                response.put("StatusCode", 101);
                response.put("Message", "Successfull");
                response.put("WinBonds", new JSONArray(mGson.toJson(mBill)));
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

        return response;
    }
}
