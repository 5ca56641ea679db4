/*
 * Shows a screen where the user accepts or declines terms, with two links that open bundled HTML
 * pages in DialogWebViewActivity. Accepting stores a flag in SharedPreferences, then moves on to
 * CountDownADActivity. Declining only closes the screen. Focus listeners recolour the two link
 * texts so the focused one stands out.
 */
package com.dralador.virtuallauncher;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

public class UserRuleActivity extends  AppCompatActivity{
    private TextView agreeView;
    private TextView disagreeView;
    private TextView privacyView;
    private TextView agreementView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rule);
        agreeView = findViewById(R.id.tvAgree);
        disagreeView = findViewById(R.id.tvUnAgree);
        privacyView = findViewById(R.id.tv_yszc);
        agreementView = findViewById(R.id.tv_yhxy);
        // Gives the agree text initial focus, so a confirm key press before any navigation lands
        // on it.
        agreeView.requestFocus();
        // Blue while focused and white otherwise; the privacy link below uses the same rule.
        agreementView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    agreementView.setTextColor(getResources().getColor(R.color.color_3871FF));
                }else{
                    agreementView.setTextColor(getResources().getColor(R.color.white));
                }
            }
        });
        privacyView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    privacyView.setTextColor(getResources().getColor(R.color.color_3871FF));
                }else{
                    privacyView.setTextColor(getResources().getColor(R.color.white));
                }
            }
        });


        privacyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserRuleActivity.this,DialogWebViewActivity.class);
                intent.putExtra("url","file:///android_asset/yszc.html");
                startActivity(intent);
            }
        });
        agreementView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserRuleActivity.this,DialogWebViewActivity.class);
                intent.putExtra("url","file:///android_asset/yhxy.html");
                startActivity(intent);
            }
        });

        agreeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sp = App.getInstance().getSharedPreferences("wnuserrule", MODE_PRIVATE);//建立或打开名为wnuserrule的私有存储空间
                SharedPreferences.Editor edit = sp.edit();
                // Stores 1 under "hasagree"; declining never writes this key.
                edit.putInt("hasagree", 1);
                // commit writes synchronously, so the flag is stored before the next activity
                // starts.
                edit.commit();

                Intent intent = new Intent(UserRuleActivity.this,CountDownADActivity.class);
                startActivity(intent);
                // Finishing removes this screen from the back stack, so Back from the next screen
                // does not return here.
                finish();
            }
        });
        disagreeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is saved, so the flag stays unset and this choice is not remembered.
                finish();
            }
        });
    }
}
