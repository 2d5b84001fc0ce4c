/* Stand-in for the game's native core (libErudit: board, rules, drawing and the game-server
 * client), which can't be had and is not rebuilt. Each call the Java side makes is written to
 * android.util.Log under the tag "EruditLib" as name(arguments), so a run can read what reached the
 * core. The core takes no back press, and a logout finishes at once. */
package ru.pelraro.games.android.Erudit;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class EruditLib {

    static final String TAG = "EruditLib";

    private static volatile boolean loggedOut = false;

    private static void log(String method, Object... args) {
        StringBuilder sb = new StringBuilder(method).append('(');
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            sb.append(i > 0 ? ", " : "");
            if (arg instanceof byte[]) {
                sb.append(new String((byte[]) arg, StandardCharsets.UTF_8));
            } else if (arg instanceof Object[]) {
                sb.append(Arrays.toString((Object[]) arg));
            } else {
                sb.append(arg);
            }
        }
        Log.i(TAG, sb.append(')').toString());
    }

    public static void onCancel() {
        log("onCancel");
    }

    public static void onVkOpen(String accessToken, int userId) {
        log("onVkOpen", accessToken, userId);
    }

    public static void onFbOpen(String token) {
        log("onFbOpen", token);
    }

    public static void onFbError(String message) {
        log("onFbError", message);
    }

    public static void generateLogin(String extFilesPath, String deviceId) {
        log("generateLogin", extFilesPath, deviceId);
    }

    public static void setDeviceName(String deviceName) {
        log("setDeviceName", deviceName);
    }

    public static void initApp(String apkPath, String dataDir, String tempDir, String lang, String[] dmpFiles) {
        log("initApp", apkPath, dataDir, tempDir, lang, dmpFiles);
    }

    public static void setPushId(String token, int source) {
        log("setPushId", token, source);
    }

    public static void onKeyboardClose() {
        log("onKeyboardClose");
    }

    public static void login() {
        log("login");
    }

    public static void logout() {
        log("logout");
        loggedOut = true;
    }

    public static int isLogout() {
        log("isLogout");
        return loggedOut ? 1 : 0;
    }

    public static int pressBackButton() {
        log("pressBackButton");
        return Erudit.PROCESS_FAILED;
    }

    public static void setText(byte[] utf8, int prevCursor, int cursor) {
        log("setText", utf8, prevCursor, cursor);
    }

    public static void sendMessage() {
        log("sendMessage");
    }

    public static void onOkOpen(String accessToken, String sessionSecret) {
        log("onOkOpen", accessToken, sessionSecret);
    }

    public static void onOkError(String error) {
        log("onOkError", error);
    }

    public static void onOkListener(String json) {
        log("onOkListener", json);
    }

    public static void setPrice(int type, String price) {
        log("setPrice", type, price);
    }

    public static void onError(int state, String text) {
        log("onError", state, text);
    }

    public static void checkPurchase(int type, String orderId, String signature, String purchaseJson) {
        log("checkPurchase", type, orderId, signature, purchaseJson);
    }

    public static void onEnterChar(int code) {
        log("onEnterChar", code);
    }

    public static void onVkMessage(String message, String id) {
        log("onVkMessage", message, id);
    }

    public static void onMmMessage(String message, String id) {
        log("onMmMessage", message, id);
    }

    public static void onUnityAdvertise(int shown) {
        log("onUnityAdvertise", shown);
    }

    public static void onMmOpen(String access, String refresh, String uid) {
        log("onMmOpen", access, refresh, uid);
    }

    public static void onMmError(String error) {
        log("onMmError", error);
    }

    public static void reloadChat(String fromUserId) {
        log("reloadChat", fromUserId);
    }

    public static void reloadGame(String gameId) {
        log("reloadGame", gameId);
    }

    public static void onEnterId(String id, int msgType) {
        log("onEnterId", id, msgType);
    }

    public static void enterName(String name) {
        log("enterName", name);
    }

    public static void checkWord(String word) {
        log("checkWord", word);
    }
}
