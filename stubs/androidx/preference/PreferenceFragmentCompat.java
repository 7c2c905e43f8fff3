// Stand-in for androidx.preference.PreferenceFragmentCompat, written for this project (not the
// library's code). Inflates a preference XML file and shows its preferences as a scrollable
// list of rows; a tap lets the preference be changed and stored.
package androidx.preference;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;

public abstract class PreferenceFragmentCompat extends Fragment {
    /** The inflated preferences, in XML order. */
    private final ArrayList<Preference> entries = new ArrayList<>();

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreatePreferences(savedInstanceState, null);
    }

    /**
     * Reads each element of the XML file: PreferenceScreen holds them, any other tag is a
     * preference class (a short name is in androidx.preference) made with its
     * (Context, AttributeSet) constructor.
     */
    public void addPreferencesFromResource(int preferencesResId) {
        Context context = requireContext();
        XmlResourceParser parser = context.getResources().getXml(preferencesResId);
        try {
            int type;
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (type != XmlPullParser.START_TAG) continue;
                String name = parser.getName();
                if (name.equals("PreferenceScreen")) continue;
                String className = name.indexOf('.') >= 0 ? name : "androidx.preference." + name;
                Preference preference;
                try {
                    preference = (Preference) Class.forName(className)
                            .getConstructor(Context.class, android.util.AttributeSet.class)
                            .newInstance(context, parser);
                } catch (ReflectiveOperationException e) {
                    throw new InflateException("Cannot make preference " + className, e);
                }
                preference.fragment = this;
                entries.add(preference);
            }
        } catch (XmlPullParserException | IOException e) {
            throw new InflateException("Cannot read preferences " + preferencesResId, e);
        } finally {
            parser.close();
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Preference> T findPreference(CharSequence key) {
        for (Preference entry : entries) {
            String k = entry.getKey();
            if (k != null && k.contentEquals(key)) return (T) entry;
        }
        return null;
    }

    /** Shows the edit box of an EditTextPreference or the choice list of a ListPreference. */
    public void onDisplayPreferenceDialog(Preference preference) {
        if (preference instanceof EditTextPreference) {
            ((EditTextPreference) preference).showDialog();
        } else if (preference instanceof ListPreference) {
            ((ListPreference) preference).showDialog();
        }
    }

    /** Called first on a tap; true means handled, so the preference's own click is skipped. */
    public boolean onPreferenceTreeClick(Preference preference) {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = requireContext();
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        for (Preference preference : entries) {
            View row = preference.createRow();
            row.setOnClickListener(v -> {
                if (!onPreferenceTreeClick(preference)) preference.onClick();
            });
            list.addView(row);
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(list, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return scroll;
    }
}
