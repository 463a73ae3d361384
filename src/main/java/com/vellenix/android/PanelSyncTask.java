/*
 * Runs one background sync for the saved user: reads the stored MAC, asks PanelApi.lookupBest for
 * the best panel reply, applies its remote config, branding and profile data, and then logs out,
 * shows the block screen, or refreshes the saved server and account details. invoke delegates to
 * invokeVoid so the task can be handed to a thread as a Function0. Any exception ends the run
 * silently.
 */
package com.vellenix.android;

import android.content.Context;

import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

import org.json.JSONObject;

/**
 * Sincroniza em background o status da conta no painel e aplica logout, bloqueio ou atualização dos dados locais.
 */
final class PanelSyncTask extends Lambda<Unit> implements Function0<Unit> {
    final Context context;

    PanelSyncTask(Context context) {
        super(0);
        this.context = context;
    }

    @Override
    public Unit invoke() {
        invokeVoid();
        return Unit.INSTANCE;
    }

    public final void invokeVoid() {
        Map user = null;
        try {
            user = new UserRepository(this.context).getUser();
        } catch (Exception e) {
        }

        // With no saved user, or when the repository fails, there is nothing to sync.
        if (user == null) {
            return;
        }

        try {
            String storedMac = (String) user.get("mac");
            String mac = StringsKt.trim((CharSequence) (storedMac == null ? "" : storedMac)).toString();
            if (StringsKt.isBlank((CharSequence) mac)) {
                return;
            }

            // Blocking network call; this task has to run off the main thread, as syncInBackground
            // arranges.
            PanelApi.PanelStatus panelStatus = PanelApi.instance.lookupBest(this.context, mac);
            if (panelStatus == null) {
                return;
            }

            try {
                // A failure while applying remote config is swallowed, so branding, profile and
                // status handling still run.
                RemoteConfigSync.applyRemoteConfig(this.context, panelStatus.getRaw());
            } catch (Throwable ignored) {
            }

            // Branding and profile are saved before the status is examined, so they are updated
            // even when the reply leads to logout or a block.
            PanelBrandingPrefs.INSTANCE.saveBranding(this.context, panelStatus.getRevendedorId(), panelStatus.getLogoUrl());
            ProfileImageCache.INSTANCE.cacheProfile(
                    this.context,
                    mac,
                    panelStatus.getNome(),
                    panelStatus.getWhatsapp(),
                    panelStatus.getProfileImageUrl(),
                    panelStatus.getProfileUpdatedAt()
            );
            // The logout branch below is taken when the reply sets logout or force_login, the
            // status is not_registered, or it is waiting with mac_pending set and no credentials.
            // A waiting reply that has credentials or is not pending stays here and, being neither
            // ok nor inactive, leaves local data unchanged.
            if (!panelStatus.isLogout() && !panelStatus.isForceLogin() && !Intrinsics.areEqual(panelStatus.getStatus(), "not_registered") && (!Intrinsics.areEqual(panelStatus.getStatus(), "waiting") || !panelStatus.isMacPending() || panelStatus.isMacHasCredentials())) {
                // An expired block is checked before the status, so it logs out whatever the
                // status is.
                if (panelStatus.isBlocked() && Intrinsics.areEqual(panelStatus.getBlockReason(), "expired")) {
                    PanelApi.instance.logoutToLogin(this.context, "Conta vencida. Faça login novamente.", "expired");
                } else if (Intrinsics.areEqual(panelStatus.getStatus(), "inactive")) {
                    PanelApi.instance.showBlockScreen(this.context, "Sua conta não está mais ativa no painel.", panelStatus.getRaw());
                } else if (Intrinsics.areEqual(panelStatus.getStatus(), "ok")) {
                    // On an ok status, mobile_blocked or inactive block reasons use the fixed
                    // mobile message; any other block uses the reply's block_message or a default.
                    if (panelStatus.isBlocked() && (Intrinsics.areEqual(panelStatus.getBlockReason(), "mobile_blocked") || Intrinsics.areEqual(panelStatus.getBlockReason(), "inactive"))) {
                        PanelApi.instance.showBlockScreen(this.context, "Acesso por celular bloqueado pelo painel.", panelStatus.getRaw());
                    } else if (panelStatus.isBlocked()) {
                        PanelApi panelApi = PanelApi.instance;
                        Context autoSyncContext = this.context;
                        String autoSyncMessage = "Aplicativo temporariamente indisponível.";
                        JSONObject autoSyncPayload = panelStatus.getRaw();
                        if (autoSyncPayload != null) {
                            String payloadMessage = autoSyncPayload.optString("block_message");
                            if (payloadMessage != null && !StringsKt.isBlank(payloadMessage)) {
                                autoSyncMessage = payloadMessage;
                            }
                        }
                        panelApi.showBlockScreen(autoSyncContext, autoSyncMessage, panelStatus.getRaw());
                    } else {
                        // The panel's server list wins; only when it is empty is a single legacy
                        // server built from dns, username and password, and if any of those is
                        // blank the list stays empty.
                        List defaultServers = !StringsKt.isBlank((CharSequence) panelStatus.getDns()) && !StringsKt.isBlank((CharSequence) panelStatus.getUsername()) && !StringsKt.isBlank((CharSequence) panelStatus.getPassword()) ? CollectionsKt.listOf(ServerRepository.INSTANCE.legacyServer(panelStatus.getDns(), panelStatus.getUsername(), panelStatus.getPassword())) : CollectionsKt.emptyList();
                        List servers = !panelStatus.getServers().isEmpty() ? (List) panelStatus.getServers() : defaultServers;
                        // A null selection leaves the saved user untouched.
                        ServerRepository.Server selectedServer = ServerRepository.INSTANCE.selectServer(this.context, servers);
                        if (selectedServer != null) {
                            String storedDue = (String) user.get("vencimento");
                            String currentDue = StringsKt.trim((CharSequence) (storedDue == null ? "" : storedDue)).toString();
                            String nextDue = StringsKt.trim((CharSequence) panelStatus.getVencimento()).toString();
                            // Only a non-blank due date, name or WhatsApp that differs from the
                            // stored value triggers a rewrite; a different selected server alone
                            // does not, and blank panel values never count as changes.
                            boolean changed = !StringsKt.isBlank((CharSequence) nextDue) && !Intrinsics.areEqual(nextDue, currentDue) || !StringsKt.isBlank((CharSequence) panelStatus.getNome()) && !Intrinsics.areEqual(panelStatus.getNome(), user.get("nome_cliente")) || !StringsKt.isBlank((CharSequence) panelStatus.getWhatsapp()) && !Intrinsics.areEqual(panelStatus.getWhatsapp(), user.get("whatsapp"));
                            if (changed) {
                                UserRepository repository = new UserRepository(this.context);
                                String serverUsername = selectedServer.getUsername();
                                String finalPassword = selectedServer.getPassword();
                                String finalDns = selectedServer.getDns();
                                // Blank panel values keep the stored ones, while DNS, username and
                                // password always come from the selected server.
                                String finalDue = StringsKt.isBlank((CharSequence) nextDue) ? currentDue : nextDue;
                                String finalNome = panelStatus.getNome();
                                if (StringsKt.isBlank((CharSequence) finalNome)) {
                                    finalNome = (String) user.get("nome_cliente");
                                    if (finalNome == null) {
                                        finalNome = "";
                                    }
                                }

                                String finalWhatsapp = panelStatus.getWhatsapp();
                                if (StringsKt.isBlank((CharSequence) finalWhatsapp)) {
                                    String storedWhatsapp = (String) user.get("whatsapp");
                                    finalWhatsapp = storedWhatsapp != null ? storedWhatsapp : "";
                                }

                                repository.replaceUser(mac, finalDns, serverUsername, finalPassword, finalDue, finalNome, finalWhatsapp);
                            }

                        }
                    }
                }

            } else {
                // Logout uses the panel's message and reason when they are non-blank and defaults
                // otherwise; the reason is sent to the panel as the remote reason.
                PanelApi instance = PanelApi.instance;
                Context logoutContext = this.context;
                String logoutMessage = panelStatus.getMessage();
                if (StringsKt.isBlank((CharSequence) logoutMessage)) {
                    logoutMessage = "Sua conta foi removida ou as credenciais foram apagadas no painel.";
                }
                String logoutReason = panelStatus.getReason();
                if (StringsKt.isBlank((CharSequence) logoutReason)) {
                    logoutReason = "panel_session_invalid";
                }
                instance.logoutToLogin(logoutContext, logoutMessage, logoutReason);
            }
        } catch (Exception e) {
        }
    }

}
