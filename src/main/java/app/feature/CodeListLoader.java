/*
 * Builds a selectable code list for display from two sources: favorites kept as a JSON array in
 * app preferences, and comma-separated rows read from the stream given to the constructor.
 * loadCodeList puts the favorites first and skips stream rows equal to a favorite. It then adds a
 * blank entry at the top and a caption entry just after the favorites. saveFavorites writes the
 * JSON text that loadFavorites reads back, and the stream is closed at the end of loadCodeList, so
 * a loader serves a single call.
 */
package app.feature;

import android.content.Context;

import app.invoice.KeyPair;
import app.prefs.AppHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CodeListLoader {
    public InputStream inputStream;

    /**
     * Set by loadCodeList and stays 0 until it has run.
     */
    public int favoriteCount = 0;

    public final String tag = CodeListLoader.class.getSimpleName();

    public CodeListLoader(InputStream is) {
        inputStream = is;
    }

    public static List<KeyPair> loadFavorites(Context context) {
        String favorites = AppHelper.getStringPref(context, "love_code_favorite_array", "[]");

        JSONArray jsonArray;
        List<KeyPair> codeList = new ArrayList<>();

        try {
            // On malformed JSON the catch below returns whatever entries were parsed before the
            // error, possibly none.
            jsonArray = new JSONArray(favorites);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                KeyPair keyPair = new KeyPair();
                keyPair.second = jsonObject.optString("fullName", "");
                keyPair.first = jsonObject.optString("code", "");
                // Favorites are marked selected; rows from the stream keep KeyPair's default.
                keyPair.selected = true;

                codeList.add(keyPair);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return codeList;
    }

    /**
     * Expects JSON array text in the shape loadFavorites parses, objects with code and fullName.
     */
    public static void saveFavorites(Context context, String favorites) {
        AppHelper.putStringPref(context, "love_code_favorite_array", favorites);
    }

    public int getFavoriteCount() {
        return favoriteCount;
    }
    /*****************
     *
     * 取得愛心碼列表
     * @param context
     * @return code list
     */
    public List<KeyPair> loadCodeList(Context context) {
        String line;
        List<KeyPair> codeList = new ArrayList<>();
        List<KeyPair> favorites = loadFavorites(context);
        favoriteCount = favorites.size();

        codeList.addAll(favorites);
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            // Index for the caption entry: the blank entry added at 0 shifts the favorites to
            // 1..n, so n+1 is the slot right after them; with 2 favorites the list becomes blank,
            // fav, fav, caption, rows.
            int favoriteSize = favorites.size() + 1;

            // for ignore columns caption
            br.readLine();

            // column 1: name, column 2: code
            while ((line = br.readLine()) != null) {
                KeyPair record = new KeyPair();
                // Each row needs at least three columns, or the index below throws an exception
                // that the IOException catch does not handle.
                String[] columns = line.split(",");
                record.second = columns[1];
                record.first = columns[2];

                // contains compares with KeyPair.equals, so the skip follows how KeyPair defines
                // equality.
                if (!favorites.contains(record)) {
                    codeList.add(record);
                }
            }

            // Added only after the whole stream is read; an IOException skips both the blank and
            // the caption entries.
            KeyPair leading = new KeyPair();
            leading.second = "";
            codeList.add(0, leading);

            KeyPair trailing = new KeyPair();
            trailing.second = "\n新增更多愛心條碼";

            codeList.add(favoriteSize, trailing);
        } catch (IOException e) {

        } finally {
            // Runs even on error, so the stream cannot serve a later call.
            try {
                inputStream.close();
            } catch (IOException e) {
            }
        }
        return codeList;
    }
}
