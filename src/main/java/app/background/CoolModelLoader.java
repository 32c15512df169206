/*
 * Reads the cool animation model list from a JSON asset and turns each entry of its "cool" array
 * into a UICoolModel. Numeric fields are stored in the JSON as strings and parsed with
 * Integer.parseInt.
 */
package app.background;

import android.content.Context;

import app.util.FileUtils;

import com.fk189.fkshow.model.UICoolModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads cool animation model definitions from assets/coolbackground/cool.json.
 */
public class CoolModelLoader {
    private Context context;
    public CoolModelLoader(Context context) {
        this.context = context;
    }

    /**
     * Returns an untyped list whose elements are UICoolModel instances, in the order they appear
     * in the JSON array.
     */
    public List loadModels() {
        String assetPath = "coolbackground" + File.separator + "cool.json";
        List result = new ArrayList();
        String jsonData = FileUtils.readAssetText(this.context.getResources().getAssets(), assetPath);
        // Empty asset text gives an empty list without trying to parse.
        if (jsonData.isEmpty() == true) {
            return result;
        }
        try {
            JSONObject root = new JSONObject(jsonData);
            JSONArray modelsJson = root.getJSONArray("cool");
            for (int i = 0; i < modelsJson.length(); i++) {
                JSONObject entry = modelsJson.getJSONObject(i);
                UICoolModel model = new UICoolModel();
                model.Name = entry.getString("name");
                model.Type = Integer.parseInt(entry.getString("type"));
                model.Frame = Integer.parseInt(entry.getString("frame"));
                model.Cover = entry.getString("cover");
                model.MetaIndex = Integer.parseInt(entry.getString("metaIndex"));
                result.add(model);
            }
        }
        catch (Exception ex) {
        }
        return result;
    }
}
