/*
 * Shows the About screen: version, account, device and distribution text, plus optional
 * content-license and terms buttons that open their links in SimpleWebDialog. A long press on the
 * splash view opens a dialog that toggles application diagnostics. The Yes handler then rebuilds
 * both the text and the footer, so the screen follows the new state without being reopened. With
 * diagnostics on, the text gains a session data-usage line, and a sorted list of configuration
 * properties and behaviors fills the aboutList layout. Flag 6 also adds a "Data Usage" footer
 * button that sends usage through Utils.
 */
package com.handmark.mpp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class AboutActivity extends BaseActivity{

    /**
     * Intent extra key under which the page URL is passed to SimpleWebDialog.
     */
    private final static String WEBVIEWURL = "WebViewUrl";
    /**
     * Intent extra key under which the dialog title's string resource id is passed to
     * SimpleWebDialog.
     */
    private final static String DIALOGTITLEID = "DialogTitleId";

    /**
     * Dialogs ids
     */
    private static final int DIALOG_ENABLEDIAG = 1;
    
    /**
     * The layout id is set here, before onCreate runs, because the findViewById calls in onCreate
     * need the views from this layout.
     */
    public AboutActivity() {
        super();
        setActivityLayoutId(R.layout.about);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the feature is off, both buttons are hidden and the terms text keeps its layout
        // visibility. When it is on, each button is shown only if its link is non-empty.
        if(AppSettings.getInstance().getTermsConditionsAboutEnabled()) {
            Button btn = (Button)findViewById(R.id.content_btn);
            String url = Configuration.getContentLicenseLink();
            // An empty link hides the button, so a click can never open an empty page.
            if(url.length() == 0)
                btn.setVisibility(View.GONE);
            else
                btn.setOnClickListener(mOnClickContent);
            
            btn = (Button)findViewById(R.id.terms_btn);
            url = AppSettings.getInstance().getTermsConditionsLink();
            if(url.length() == 0)
                btn.setVisibility(View.GONE);
            else
                btn.setOnClickListener(mOnClickTerms);
            
            findViewById(R.id.termstext).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.content_btn).setVisibility(View.GONE);
            findViewById(R.id.terms_btn).setVisibility(View.GONE);
        }

        // The long press is the only way into the diagnostics toggle dialog.
        findViewById(R.id.splash).setOnLongClickListener(mOnLongClick);
        
        updateUsageButtonState();
        
        updateText();
    }
    
    /**
     * Makes the footer match flag 6. If the flag is on and no button tagged "DATA" exists, one is
     * added. If the flag is off and one exists, it is removed. Running it twice in a row changes
     * nothing the second time, which is why it can run after each toggle.
     */
    private void updateUsageButtonState() {
        LinearLayout footer = (LinearLayout)findViewById(R.id.button_bar);
        
        boolean bDataUsageButtonExists = false;
        View prevButtonView = null;
        
        // The loop breaks on a match, so prevButtonView then holds the tagged button. With no
        // match it holds the last child, so removal also checks bDataUsageButtonExists.
        for(int i=0, count = footer.getChildCount(); i<count; i++) {
            prevButtonView = footer.getChildAt(i);
            Object tag = prevButtonView.getTag();
            if(tag != null && tag.equals("DATA")) {
                bDataUsageButtonExists = true;
                break;
            }
        }

        // 6: data usage metering diagnostics flag
        if(Diagnostics.getInstance().isEnabled(6)) {
            if(!bDataUsageButtonExists) {
                Button btn = new Button(this);
                // Zero width with weight 1 makes the new button share the footer width with the
                // other weighted buttons.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.weight = 1.0F;
                footer.addView(btn, params);
                btn.setOnClickListener(mOnClickUsage);
                btn.setText("Data Usage");
                // This tag is what the scan above looks for, so a later call will not add a second
                // button.
                btn.setTag("DATA");
            }
        }
        else{
            if(bDataUsageButtonExists && prevButtonView != null)
                footer.removeView(prevButtonView);
        }
    }

    /**
     * Rebuilds the account_info text and the aboutList rows from scratch on each call, so it can
     * safely run again after diagnostics are toggled.
     */
    private void updateText() {
        final String        envir = Configuration.getEnvironment();
        
        StringBuilder str = new StringBuilder(); 
        str.append(getString(R.string.version)); str.append(" ");
        str.append(Configuration.getVersionName());
        // The environment is added only when it is non-empty, so the first line is the version
        // label, the version name and, if set, the environment, each separated by one space.
        if(envir.length() != 0) {
            str.append(" "); str.append(envir);
        }
        str.append("\n");
        str.append(getString(R.string.account)); str.append(" ");
        str.append(AppSettings.getInstance().getUser()); str.append("\n");
        str.append(getString(R.string.device)); str.append(" ");
        str.append(android.os.Build.MODEL); str.append("\n");
        str.append("dist"); str.append(" ");
        str.append(Configuration.getDistribution()); str.append("\n");
        
        // Flag 6 only controls the usage line. The property and behavior listing below depends on
        // diagnostics as a whole; the labels an earlier call listed are removed first.
        ((LinearLayout)findViewById(R.id.aboutList)).removeAllViews();
        if(Diagnostics.getInstance().isEnabled(6)) {
            str.append("\n");
            str.append("Data Used since launch ");
            str.append(MppServerBase.getSessionUsage());
        }
        
        // This listing needs diagnostics to be enabled as a whole, while the usage line above
        // needs flag 6.
        if(Diagnostics.getInstance().isEnabled()) {
            str.append("\n");
            str.append("Android properties.xml/client.config");
            str.append("\n");
            LinearLayout layout = (LinearLayout)findViewById(R.id.aboutList);
            
            // The keys are copied into a list and sorted, so they appear in alphabetical order
            // whatever order the set iterates in.
            Iterator<String> itr = Configuration.getPropertySet().iterator();
            ArrayList<String> sortedKeys = new ArrayList<String>();
            while(itr.hasNext())
                sortedKeys.add(itr.next());
            Collections.sort(sortedKeys);
            
            itr = sortedKeys.iterator();
            while(itr.hasNext()) {
                String key = itr.next();
                String keyValue = Configuration.getProperty(key);
                //skip empty values
                if(keyValue == null || keyValue.length() <= 0)
                    continue;
                
                
                // One "key=value" row per property that has a non-empty value.
                TextView keyLabel = new TextView(this);
                keyLabel.setTextColor(getResources().getColor(R.color.color_background_contrast));
                keyLabel.setText(key + "=" + keyValue);
                layout.addView(keyLabel);
            }
            
            //show behaviour settings
            final String[] behaviors = AppSettings.getInstance().getBehaviorsSupported();
            {
                // The "Behaviors found:" header is added whenever diagnostics are on, even when no
                // behavior has a value.
                TextView behaviorsLabel = new TextView(this);
                behaviorsLabel.setText("Behaviors found:");
                behaviorsLabel.setTextColor(getResources().getColor(R.color.color_background_contrast));
                layout.addView(behaviorsLabel);
                
                // Behaviors with a null or empty value are skipped, just like the properties.
                for(String behavior: behaviors) {
                    String keyValue = AppSettings.getInstance().getBehavior(this, behavior);
                    //skip empty values
                    if(keyValue == null || keyValue.length() <= 0)
                        continue;
                    
                    TextView keyLabel = new TextView(this);
                    keyLabel.setTextColor(getResources().getColor(R.color.color_background_contrast));
                    keyLabel.setText(behavior + "=" + keyValue);
                    layout.addView(keyLabel);
                }
            }
        }
        
        TextView content = (TextView) findViewById(R.id.account_info);

        content.setText(str.toString());
    }

    /**
     * Empty override: this screen has no stale data to check.
     */
    @Override
    protected void onHandleCheckStaleData() {
        
    }

    /**
     * The prompt text is chosen from the diagnostics state at the time the dialog is built.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        View textEntryView;
        
        switch (id) {
        case DIALOG_ENABLEDIAG:
            final LayoutInflater inflater = LayoutInflater.from(this);
            textEntryView  = inflater.inflate(R.layout.simple_white_text, null);

            TextView tView = (TextView)textEntryView.findViewById(R.id.simple_text);
            if(Diagnostics.getInstance().isEnabled())
                tView.setText("Disable application diagnostics?");
            else
                tView.setText("Enable application diagnostics?");

            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("Diagnostics")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setView(textEntryView)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Flips the diagnostics state. The screen is then redrawn so the text and
                        // the usage button match the new state.
                        Diagnostics.getInstance().setEnabled(!Diagnostics.getInstance().isEnabled(), true);
                        updateText();
                        updateUsageButtonState();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
            
            dialog = builder.create();
            break;
        default:
        }
        return dialog;
    }



    /**
     * Returning true consumes the long press, so no normal click follows it.
     */
    View.OnLongClickListener mOnLongClick = new View.OnLongClickListener(){
        public boolean onLongClick(View v) {
            // The prompt is built again, so it asks for what Yes does now.
            removeDialog(DIALOG_ENABLEDIAG);
            showDialog(DIALOG_ENABLEDIAG);
            return true;
        }
    };


    /**
     * Opens the content-license link with the content_licenses title. The link is read again at
     * click time.
     */
    View.OnClickListener mOnClickContent = new View.OnClickListener() {
        public void onClick(View v) {
            Intent i = new Intent(AboutActivity.this, SimpleWebDialog.class);
            i.putExtra(DIALOGTITLEID, R.string.content_licenses);
            i.putExtra(WEBVIEWURL, Configuration.getContentLicenseLink());
            startActivity(i);
        }
        };

    /**
     * Opens the terms link with the terms_conditions title.
     */
    View.OnClickListener mOnClickTerms = new View.OnClickListener() {
        public void onClick(View v) {
            Intent i = new Intent(AboutActivity.this, SimpleWebDialog.class);
            i.putExtra(DIALOGTITLEID, R.string.terms_conditions);
            i.putExtra(WEBVIEWURL, AppSettings.getInstance().getTermsConditionsLink());
            startActivity(i);
        }
        };
        
    /**
     * Listener for the "Data Usage" button that updateUsageButtonState adds.
     */
    View.OnClickListener mOnClickUsage = new View.OnClickListener() {
        public void onClick(View v) {
            Utils.SendUsage(AboutActivity.this);
        }
    };
 
}
