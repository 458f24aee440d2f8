package com.zenvobex.game;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.LinearLayout;

/** Адрес сервера: посмотреть, поменять, вернуть адрес по умолчанию. */
public class ConnectActivity extends Activity {

    private Skin skin;
    private EditText urlField;
    private TextView current;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        skin = new Skin(this);

        LinearLayout root = skin.screen();
        root.addView(skin.wordmark("СЕРВЕР", 22));
        root.addView(skin.space(14));
        current = skin.label("", 12, 0xFF35D0BA);
        root.addView(current);
        root.addView(skin.space(12));
        urlField = skin.field(Server.DEFAULT_RELAY, "", false);
        root.addView(skin.card("адрес сервера", urlField));
        root.addView(skin.space(14));
        root.addView(skin.primary("СОХРАНИТЬ", new View.OnClickListener() {
            public void onClick(View v) { save(urlField.getText().toString()); }
        }));
        root.addView(skin.space(10));
        root.addView(skin.ghost("ПО УМОЛЧАНИЮ", new View.OnClickListener() {
            public void onClick(View v) { save(Server.DEFAULT_RELAY); }
        }));
        root.addView(skin.space(10));
        root.addView(skin.ghost("НАЗАД", new View.OnClickListener() {
            public void onClick(View v) { finish(); }
        }));
        show();

        setContentView(skin.frame(root, 0.72f, true));
        skin.enter(root);
    }

    private void save(String url) {
        Server.setBaseUrl(this, url);
        show();
    }

    /** Показывает адрес, который игра использует сейчас. */
    private void show() {
        String u = Server.baseUrl(this);
        current.setText("сейчас: " + u);
        urlField.setText(u);
    }
}
