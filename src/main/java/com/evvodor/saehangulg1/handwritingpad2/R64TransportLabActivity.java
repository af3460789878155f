/*
 * Output-route lab opened from the font self-test screen. The user picks the route (① old-Jamo
 * direct or ② native R60, saved under ROUTE_KEY for the input method) and types text; 전송 plans
 * it through R64Watch4PreviewGate, which holds or gives the editor text of that route. For a
 * ready plan the screen shows the wire, the text restored from its paired frame and whether the
 * packet hash of original and wire verifies; a held plan shows its reason and sends nothing.
 */
package com.evvodor.saehangulg1.handwritingpad2;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landalia.allhangul.bridge.DualPathCodec;
import com.landalia.allhangul.bridge.R64OutputRoute;
import com.landalia.allhangul.bridge.R64PacketIntegrity;
import com.landalia.allhangul.bridge.R64Watch4PreviewGate;

public final class R64TransportLabActivity extends Activity {
    public static final String PREF_NAME = "allhangul_r64_route";
    public static final String ROUTE_KEY = "output_route";
    private TextView routeLabel;
    private TextView result;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("새한글 · R6-4 출력방식");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        routeLabel = new TextView(this);
        root.addView(routeLabel);
        root.addView(routeButton(R64OutputRoute.OLDJAMO));
        root.addView(routeButton(R64OutputRoute.NATIVE));
        EditText input = new EditText(this);
        input.setHint("전송할 글");
        root.addView(input);
        Button send = new Button(this);
        send.setText("전송");
        send.setOnClickListener(v -> result.setText(transport(input.getText().toString())));
        root.addView(send);
        result = new TextView(this);
        root.addView(result);
        showRoute();
        setContentView(root);
    }

    private Button routeButton(String route) {
        Button b = new Button(this);
        b.setText(R64OutputRoute.shortName(route));
        b.setOnClickListener(v -> {
            getSharedPreferences(PREF_NAME, MODE_PRIVATE).edit().putString(ROUTE_KEY, route).apply();
            showRoute();
        });
        return b;
    }

    private String savedRoute() {
        return getSharedPreferences(PREF_NAME, MODE_PRIVATE).getString(ROUTE_KEY, R64OutputRoute.DEFAULT);
    }

    private void showRoute() {
        routeLabel.setText("출력방식: " + R64OutputRoute.shortName(savedRoute()));
    }

    private String transport(String text) {
        R64Watch4PreviewGate.Preview p = R64Watch4PreviewGate.plan(text, R64OutputRoute.mode(savedRoute()));
        if (p.hold) return "HOLD " + p.reason + "\n전송하지 않음";
        DualPathCodec.Result direct = DualPathCodec.direct(text);
        String restored = direct.canExport() ? DualPathCodec.restore(DualPathCodec.paired(text)).original : "";
        boolean verified = R64PacketIntegrity.verifies(text, p.editorText,
                R64PacketIntegrity.sha256(text, p.editorText));
        return "전송문: " + p.editorText + "\n복원: " + restored + "\n검증: " + (verified ? "PASS" : "FAIL");
    }
}
