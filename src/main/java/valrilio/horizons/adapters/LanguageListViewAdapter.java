/*
 * Lists the languages the user can choose, showing each one's display name and handing back its
 * locale code as the item. The codes sit in a LinkedHashMap, whose insertion order fixes each
 * row's position, and a key list copied from it maps a position to a code. Rows are recycled
 * through a ViewHolder stored in the view tag.
 */
package valrilio.horizons.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import valrilio.horizons.R;

public class LanguageListViewAdapter extends BaseAdapter{
	private Activity act;
	/**
	 * Maps locale code to the name shown in the list; insertion order defines the row order.
	 */
	private LinkedHashMap<String, String> langMap;
	/**
	 * Built once after all entries are added, so getItem(1) returns "zh_TW"; entries added later
	 * would not appear in this list.
	 */
	private ArrayList<String> keys;
	private static String tag = "LanguageListViewAdapter";

	public LanguageListViewAdapter(Activity act){
		this.act = act;
		langMap = new LinkedHashMap<String, String>();
        langMap.put("en_US", "English");
        langMap.put("zh_TW", "繁體中文 ");
        langMap.put("zh_CN", "简体中文");
        langMap.put("th_TH", "ไทย");
        langMap.put("ro_RO", "Română");
        langMap.put("es_ES", "Español");
        langMap.put("pt_PT", "Português");
        langMap.put("de_DE", "Deutsch");
        langMap.put("fr_FR", "Français");
        langMap.put("it_IT", "Italiano");
        langMap.put("cs_CS", "Čeština");
        langMap.put("sk_SK", "Slovenčina");
        langMap.put("hu_HU", "Magyar");
        keys = new ArrayList<String>(langMap.keySet());
	}

	@Override
	public int getCount() {
		return langMap.size();
		
	}

	@Override
	public String getItem(int position) {
		// Returns the locale code rather than the display name.
		return keys.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflator = act.getLayoutInflater();
		final ViewHolder viewHolder;
        // Only a newly inflated row gets a ViewHolder; a recycled row already carries one in its
        // tag, which saves another findViewById.
        if (convertView == null){
        	convertView = inflator.inflate(R.layout.language_child, null);
        	viewHolder = new ViewHolder();
        	viewHolder.langName = (TextView) convertView.findViewById(R.id.langCode);
        	convertView.setTag(viewHolder);
        }else{
        	viewHolder = (ViewHolder) convertView.getTag();
        	
        }
        // The display name is looked up through the same key list, so text and getItem always
        // agree for a position.
        viewHolder.langName.setText(langMap.get(keys.get(position)));
        
        return convertView;
	}
    private class ViewHolder {
    	TextView langName;
    	String langCode;
    }
}
