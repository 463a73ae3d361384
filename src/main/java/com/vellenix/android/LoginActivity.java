/*
 * Activates the device in one of four ways. On success it stores the user, selects a server and
 * restarts the app at SplashActivity in a cleared task. Panel activation runs on a worker thread
 * and reports a failure in the status line. Pairing creates a code once, shows it with a QR image,
 * and then polls its status every three seconds through the main-thread handler until the code is
 * claimed; at that point it runs the same panel activation. Server login tries each candidate
 * address of the typed server.
 */
package com.vellenix.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Device activation against the reseller panel: by the device MAC, or by a pairing code (with its
 * QR code) that the reseller claims on the panel; or by a server address with user and password;
 * or the free guest mode. A successful login stores the user, the servers and the session and
 * returns to the splash, which downloads the catalogue.
 */
public final class LoginActivity extends Activity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Held in a field so the same instance can be posted and later removed from the handler.
     */
    private final Runnable pairingPoll = this::checkPairing;
    private String mac = "";
    private String pairingCode = "";
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mac = DeviceIdentifier.getDeviceId(this);
        ((TextView) findViewById(R.id.login_mac)).setText("MAC: " + mac);
        status = findViewById(R.id.login_status);
        Intent intent = getIntent();
        String error = intent.getStringExtra("load_error");
        String reason = intent.getStringExtra("logout_reason");
        // A non-blank load error from the splash wins. Otherwise the logout reason is shown, or
        // nothing.
        status.setText(error != null && !error.trim().isEmpty() ? error : reason == null ? "" : reason);
        findViewById(R.id.login_activate).setOnClickListener(v -> activateByMac());
        findViewById(R.id.login_enter).setOnClickListener(v -> loginWithServer());
        findViewById(R.id.login_guest).setOnClickListener(v -> {
            GuestAccess.setGuestMode(this, true);
            openSplash();
        });
        // Pairing starts on every creation, independently of the buttons.
        startPairing();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending poll stops the loop from reposting after the screen is gone.
        handler.removeCallbacks(pairingPoll);
    }

    private void activateByMac() {
        status.setText("Verificando no painel...");
        new Thread(() -> {
            PanelApi.PanelStatus result = PanelApi.instance.lookupBest(this, mac);
            if (result != null && PanelApi.accessIsValid(PanelApi.instance, result)) {
                // When the panel lists no servers, its own dns, username and password form a
                // single legacy server, so selectServer always has one to choose.
                List<ServerRepository.Server> servers = result.getServers().isEmpty()
                        ? Collections.singletonList(ServerRepository.INSTANCE.legacyServer(result.getDns(), result.getUsername(), result.getPassword()))
                        : result.getServers();
                ServerRepository.Server server = ServerRepository.INSTANCE.selectServer(this, servers);
                new UserRepository(this).replaceUser(mac, server.getDns(), server.getUsername(), server.getPassword(),
                        result.getVencimento(), result.getNome(), result.getWhatsapp());
                // Only the panel path stores a session token and credentials signature.
                SessionStore.INSTANCE.saveSession(this, result.getSessionToken(), result.getCredentialsSignature());
                GuestAccess.setGuestMode(this, false);
                runOnUiThread(this::openSplash);
            } else {
                // result may be null here; refusal turns that into the no-answer message.
                runOnUiThread(() -> status.setText(refusal(result)));
            }
        }, "login-activation").start();
    }

    /** Why the panel did not activate this device, in the panel's words when it gives them. */
    private static String refusal(PanelApi.PanelStatus result) {
        if (result == null) {
            return "Sem resposta do painel. Verifique a conexão.";
        }
        // A non-blank panel message takes precedence. Known statuses map to fixed texts. Any other
        // status appears in the fallback unless the device is blocked, e.g. expired gives Ativação
        // não concluída (expired).
        if (!result.getMessage().trim().isEmpty()) {
            return result.getMessage();
        }
        switch (result.getStatus()) {
            case "not_registered":
                return "Dispositivo não cadastrado no painel.";
            case "waiting":
                return "Aguardando ativação no painel.";
            case "inactive":
                return "Conta inativa no painel.";
            default:
                return result.isBlocked() ? "Dispositivo bloqueado." : "Ativação não concluída (" + result.getStatus() + ").";
        }
    }

    private void startPairing() {
        new Thread(() -> {
            PairingClient.PairingResult pairing = PairingClient.INSTANCE.createPairing(this, mac);
            // Without a non-blank code nothing is shown and polling never starts; the other ways
            // to log in remain.
            if (pairing == null || pairing.getCode().trim().isEmpty()) {
                return;
            }
            runOnUiThread(() -> {
                pairingCode = pairing.getCode().trim();
                ((TextView) findViewById(R.id.login_pairing_code)).setText("Código de ativação: " + pairingCode);
                ((ImageView) findViewById(R.id.login_pairing_qr)).setImageBitmap(QrCodeGenerator.createQrBitmap(pairingCode, 320));
                // The first poll waits three seconds, and each unclaimed or missing answer reposts
                // the same delay.
                handler.postDelayed(pairingPoll, 3000);
            });
        }, "login-pairing").start();
    }

    private void checkPairing() {
        new Thread(() -> {
            PairingClient.PairingResult pairing = PairingClient.INSTANCE.getPairingStatus(this, mac, pairingCode);
            runOnUiThread(() -> {
                // The answer arrives after a network call, so a finishing screen ignores it and
                // the loop ends.
                if (isFinishing()) {
                    return;
                }
                if (pairing != null && pairing.getClaimed()) {
                    // A claim does not activate the device by itself: the panel lookup by MAC must
                    // still accept it. No further poll is posted.
                    activateByMac();
                } else {
                    handler.postDelayed(pairingPoll, 3000);
                }
            });
        }, "login-pairing").start();
    }

    private void loginWithServer() {
        XtreamUrlParser.Connection connection = XtreamUrlParser.parseConnection(
                ((EditText) findViewById(R.id.login_server)).getText().toString(),
                ((EditText) findViewById(R.id.login_user)).getText().toString(),
                ((EditText) findViewById(R.id.login_pass)).getText().toString());
        // Checked before any network work, so incomplete fields get an immediate message.
        if (!connection.isComplete()) {
            status.setText("Informe o endereço do servidor, o usuário e a senha.");
            return;
        }
        status.setText("Conectando ao servidor...");
        new Thread(() -> {
            // The next address (the other scheme) is tried only when a server cannot be reached.
            for (String host : XtreamUrlParser.getCandidateUrls(connection.getBaseUrl())) {
                try {
                    JSONObject info = M3UCacheService.checkLogin(host, connection.getUsername(), connection.getPassword());
                    // A null answer means the server refused the credentials. The remaining
                    // addresses are skipped and the failure message is shown.
                    if (info == null) {
                        break;
                    }
                    // The typed server becomes the only server, stored with the address that
                    // answered.
                    ServerRepository.INSTANCE.selectServer(this, Collections.singletonList(new ServerRepository.Server(
                            "manual", "Servidor", host, connection.getUsername(), connection.getPassword(), true, 0L)));
                    // The expiry comes from the server's exp_date, while the name and contact stay
                    // empty.
                    new UserRepository(this).replaceUser(mac, host, connection.getUsername(), connection.getPassword(),
                            info.optString("exp_date"), "", "");
                    GuestAccess.setGuestMode(this, false);
                    runOnUiThread(this::openSplash);
                    return;
                } catch (Exception ignored) {
                }
            }
            // Reached after a refusal, or after every candidate failed to connect.
            runOnUiThread(() -> status.setText("Não foi possível entrar com esse servidor, usuário e senha."));
        }, "login-server").start();
    }

    private void openSplash() {
        // Stopping the poll first means no further pairing check runs once the screen is left.
        handler.removeCallbacks(pairingPoll);
        startActivity(new Intent(this, SplashActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }
}
