/*
 * Models one suggested call-to-action read from server JSON by Gson and, through Serializable,
 * passed between screens. The setters for completionStrategy and suggestionValidationRule parse
 * those texts into integer strategies and their arguments, and init runs every setter again so
 * those derived fields match the parsed text. preCheck then uses preCheckStrategy to decide
 * whether the item may be offered on this device. selectItem stores how completion will be
 * checked, posts a state change to the server, and only after a successful reply opens the video
 * page or fires an activity or service intent.
 */
package ir.tapsell.tapsellvideosdk.services.models;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.google.gson.annotations.SerializedName;

import ir.tapsell.tapsellvideosdk.NoProguard;
import ir.tapsell.tapsellvideosdk.VideoPage;
import ir.tapsell.tapsellvideosdk.services.ServiceEndpoints;
import ir.tapsell.tapsellvideosdk.services.asynchservices.core.HttpConnectionHelper;
import ir.tapsell.tapsellvideosdk.services.asynchservices.helper.HttpRequestSample;
import ir.tapsell.tapsellvideosdk.utils.PrefsHelper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Serializable lets selectItem put the whole item into the intent extra "suggestion" for
 * VideoPage.
 */
public class SuggestedCallToActionsItem implements NoProguard, Serializable {


    private static final long serialVersionUID = 3747271516234822992L;
    /**
     * Values of checkStrategy, chosen by setCompletionStrategy from keywords in completionStrategy
     * and read in selectItem.
     */
    public static final int ASK_SERVER = 0;
    public static final int ALWAYS_OK = 1;
    public static final int CHECK_PACK = 2;
    public static final int DURATION_PASSED = 3;

    /**
     * Values of preCheckStrategy, chosen by setSuggestionValidationRule; they share numbers with
     * the checkStrategy values but belong to a different field.
     */
    public static final int PACKAGE_NOT_EXIST = 0;
    public static final int IMEI_NOT_NULL = 1;
    public static final int NONE = 2;
    public static final int PACKAGE_EXIST = 3;
    public static final int PACKAGE_EXIST_WITH_VERSION = 4;

    /**
     * Sent as the string "2" in the newState parameter of the request made by selectItem.
     */
    public static final int DOING_STATE = 2;

    /**
     * Values of startType; the default 1 makes selectItem start an activity.
     */
    public static final int START_ACTIVITY = 1;
    public static final int START_SERVICE = 2;
    private static final String SHOW_WEB_VIEW_COMMAND = "{{show_web_view}}";
    /**
     * Marker that reachVideoUrl removes from a video action before taking the URL.
     */
    private static final String DISABLE_BACK_COMMAND = "{{disable_back}}";
    @SerializedName("checkPack")
    private String checkPack;

    @SerializedName("existingPackageName")
    private String existingPackageName;
    @SerializedName("existingPackageVersion")
    private Integer existingPackageVersion;
    @SerializedName("duration")
    private int duration;
    @SerializedName("preCheckStrategy")
    private int preCheckStrategy;
    @SerializedName("checkStrategy")
    private int checkStrategy;
    @SerializedName("suggestionId")
    UUID suggestionId;
    @SerializedName("callToActionId")
    UUID callToActionId;
    @SerializedName("title")
    private String title;
    @SerializedName("awardCoin")
    private int awardCoin;
    @SerializedName("actionOnClick")
    private String actionOnClick;
    @SerializedName("actionOnClickType")
    private String actionOnClickType = "android.intent.action.VIEW";
    @SerializedName("completionStrategy")
    private String completionStrategy;
    @SerializedName("suggestionValidationRule")
    private String suggestionValidationRule;
    @SerializedName("parallelJobChecker")
    String parallelJobChecker;
    @SerializedName("htmlDescription")
    private String htmlDescription;
    @SerializedName("iconUrl")
    private String iconUrl;
    @SerializedName("picUrl")
    private String picUrl;
    @SerializedName("startType")
    Integer startType = 1;
    @SerializedName("showDescriptionInDirect")
    private Boolean showDescriptionInDirect = false;
    @SerializedName("notExistingPackageName")
    private String notExistingPackageName;
    private String todoCommand;

    /**
     * Reapplies each field through its setter, which matters only for setCompletionStrategy and
     * setSuggestionValidationRule since they fill checkStrategy, checkPack, duration,
     * preCheckStrategy and the package fields; both source strings must be non-null here because
     * their setters call contains on them.
     */
    public void init() {
        this.setSuggestionId(this.suggestionId);

        this.setCallToActionId(this.callToActionId);

        this.setTitle(this.title);

        this.setAwardCoin(this.awardCoin);

        this.setActionOnClick(this.actionOnClick);

        this.setCompletionStrategy(this.completionStrategy);

        this.setSuggestionValidationRule(this.suggestionValidationRule);

        this.setParallelJobChecker(this.parallelJobChecker);

        this.setHtmlDescription(this.htmlDescription);

        this.setIconUrl(this.iconUrl);

        this.setPicUrl(this.picUrl);
    }

    /**
     * Any text Long.parseLong accepts counts, so a sign is allowed and up to 19 digits fit; a
     * 20-digit string fails.
     */
    private boolean isInteger(String s) {
        try {
            Long.parseLong(s);
        } catch (NumberFormatException e) {
            return false;
        }
        // only got here if we didn't return false
        return true;
    }

    /**
     * Needs more than 10 characters that parse as a long: a 15-digit id passes, while a 10-digit
     * one fails the length test.
     */
    private boolean isImei(String imei) {
        return imei != null && imei.length() > 10 && isInteger(imei);
    }

    /**
     * Returns the IMEI test for IMEI_NOT_NULL; for PACKAGE_NOT_EXIST returns false once the named
     * package is installed and otherwise falls through to true; for PACKAGE_EXIST returns true
     * only for an installed package meeting the version; NONE and any other value give true.
     */
    public boolean preCheck(Context context) {
        if (preCheckStrategy == IMEI_NOT_NULL) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            String deviceId = tm.getDeviceId();
            return isImei(deviceId);
        } else if (preCheckStrategy == PACKAGE_NOT_EXIST) {
            // Scans every installed application for an exact package name match.
            List<ApplicationInfo> apps = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
            for (ApplicationInfo app : apps) {
                if (notExistingPackageName.equals(app.packageName))
                    return false;
            }
        }
        if (preCheckStrategy == PACKAGE_EXIST) {
            PackageManager packageManager = context.getPackageManager();
            List<ApplicationInfo> apps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
            for (ApplicationInfo app : apps) {
                if (existingPackageName.equals(app.packageName)) {
                    try {
                        // A version of -1 accepts any installed version; with rule "PackageExist
                        // com.a 20" an installed versionCode of 25 passes and 19 does not.
                        if (existingPackageVersion == -1
                                || packageManager.getPackageInfo(this.existingPackageName, 0).versionCode >= existingPackageVersion)
                            return true;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Reached when no installed package matched or the matching one was too old.
            return false;
        }
        return true;
    }

    /**
     * A video action holds the "PlayVideo:::" marker anywhere in actionOnClick.
     */
    public boolean isVideo() {
        if (actionOnClick.contains("PlayVideo:::"))
            return true;
        return false;
    }

    /**
     * Web view actions are marked by "WebView:::", and selectItem launches nothing for them.
     */
    public boolean isWebView() {
        return actionOnClick.contains("WebView:::");
    }

    /**
     * Progress, if given, is dismissed when the request ends, whatever the result.
     */
    public void selectItem(Context context, ProgressDialog progress) {
        // Completion rules are stored only for plain intent actions; video and web view items skip
        // this step.
        if (!isVideo() && !isWebView()) {
            if (checkStrategy == CHECK_PACK) {
                // Stores the package to check against the suggestion id, taken from the "Check"
                // argument.
                PrefsHelper.getInstance(context).addCheckPackage(this.suggestionId.toString(), checkPack);
            }
            if (checkStrategy == ALWAYS_OK) {
                PrefsHelper.getInstance(context).addAlwaysOkId(this.suggestionId.toString());
            }
            if (checkStrategy == DURATION_PASSED) {
                // Stores the duration parsed from the "Duration" argument under the suggestion id.
                PrefsHelper.getInstance(context).addDurationPassed(this.suggestionId.toString(), duration);
            }
        }
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("newState", DOING_STATE + "");

        // failed and successfull do nothing; all follow-up work happens in postPorcess, which
        // receives whether the request succeeded.
        HttpRequestSample<Void, Void> req = new HttpRequestSample<Void, Void>(ServiceEndpoints.suggestionStateUrl(this.suggestionId.toString()), parameters, "POST", context) {
            @Override
            public Void failed(int error, Void value) {
                return null;
            }

            @Override
            public Void successfull(String result, Void value) {
                return null;
            }

            @Override
            public void postPorcess(boolean result, Void value) {
                super.postPorcess(result, value);
                try {
                    if (progress != null) {
                        progress.dismiss();
                    }
                    // Nothing is launched unless the server accepted the state change.
                    if (result) {
                        // A parallel job is recorded with both ids only when a non-empty checker
                        // name came from the server.
                        if (parallelJobChecker != null && parallelJobChecker.length() > 0) {
                            PrefsHelper.getInstance(context).addParallelJob(parallelJobChecker, SuggestedCallToActionsItem.this.suggestionId, SuggestedCallToActionsItem.this.callToActionId);
                        }
                        if (isVideo()) {
                            Intent myIntent = new Intent(context, VideoPage.class);
                            // Passes this outer item rather than the anonymous request object.
                            myIntent.putExtra("suggestion", SuggestedCallToActionsItem.this);
                            context.startActivity(myIntent);
                        } else if (!isWebView()) {
                            // Any other non-video, non-web-view action becomes an intent built
                            // from actionOnClickType and the actionOnClick URI.
                            Intent intent = new Intent(getActionOnClickType(), Uri.parse(getActionOnClick()));
                            // A null startType or any value other than START_SERVICE starts an
                            // activity.
                            if (startType != null && startType == START_SERVICE) {
                                // A service is started by its name: the one that answers the intent.
                                ResolveInfo service = context.getPackageManager().resolveService(intent, 0);
                                // When no service resolves, the intent is started as given,
                                // without an explicit class.
                                if (service != null)
                                    intent.setClassName(service.serviceInfo.packageName, service.serviceInfo.name);
                                context.startService(intent);
                            } else {
                                context.startActivity(intent);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // The request runs through the shared connection helper, so postPorcess runs later, not
        // before this method returns.
        HttpConnectionHelper.getInstance().makeHttpConnection(req, context);
    }


    /**
     * Strips the marker, removes the disable-back command, and keeps the text before ":::#:::";
     * for example "PlayVideo:::clip.mp4{{disable_back}}:::#:::extra" gives "clip.mp4".
     */
    public String reachVideoUrl() {
        String str = this.getActionOnClick().replace("PlayVideo:::", "");
        if (str.contains(DISABLE_BACK_COMMAND)) {
            str = str.replace(DISABLE_BACK_COMMAND, "");
        }
        return str.split(":::#:::")[0];
    }

    public UUID getSuggestionId() {
        return suggestionId;
    }

    public void setSuggestionId(UUID suggestionId) {
        this.suggestionId = suggestionId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getAwardCoin() {
        return awardCoin;
    }

    public void setAwardCoin(int awardCoin) {
        this.awardCoin = awardCoin;
    }

    public String getActionOnClick() {
        return actionOnClick;
    }

    public void setActionOnClick(String actionOnClick) {
        this.actionOnClick = actionOnClick;

    }

    public String getCompletionStrategy() {
        return completionStrategy;
    }

    /**
     * Keywords are tested in the order Always, Ask, Check, Duration and the first match wins;
     * "Check com.a" gives CHECK_PACK with checkPack "com.a", and "Duration 30" gives
     * DURATION_PASSED with duration 30; text with no keyword leaves checkStrategy unchanged.
     */
    public void setCompletionStrategy(String completionStrategy) {
        this.completionStrategy = completionStrategy;
        if (completionStrategy.contains("Always")) {
            checkStrategy = ALWAYS_OK;
        } else if (completionStrategy.contains("Ask")) {
            checkStrategy = ASK_SERVER;
        } else if (completionStrategy.contains("Check")) {
            checkStrategy = CHECK_PACK;
            // The argument is the second space-separated token, so "Check" with nothing after it
            // throws ArrayIndexOutOfBoundsException.
            checkPack = completionStrategy.split(" ")[1];
        } else if (completionStrategy.contains("Duration")) {
            checkStrategy = DURATION_PASSED;
            // A non-numeric duration token throws NumberFormatException here.
            duration = Integer.parseInt(completionStrategy.split(" ")[1]);
        }
    }

    public String getSuggestionValidationRule() {
        return suggestionValidationRule;
    }

    /**
     * Maps "None", "PackageNot <pkg>", "PackageExist <pkg> [version]" or "Imei" to a
     * preCheckStrategy; text matching none keeps the earlier value.
     */
    public void setSuggestionValidationRule(String suggestionValidationRule) {
        this.suggestionValidationRule = suggestionValidationRule;
        if (suggestionValidationRule.contains("None")) {
            preCheckStrategy = NONE;
        } else if (suggestionValidationRule.contains("PackageNot")) {
            preCheckStrategy = PACKAGE_NOT_EXIST;
            notExistingPackageName = suggestionValidationRule.split(" ")[1];
            if (notExistingPackageName == null) {
                preCheckStrategy = NONE;
            }
        } else if (suggestionValidationRule.contains("PackageExist")) {
            preCheckStrategy = PACKAGE_EXIST;
            String[] arr = suggestionValidationRule.split(" ");
            existingPackageName = arr[1];
            // The version is optional: "PackageExist com.a 5" stores 5, while a missing or
            // non-numeric third token stores -1, which preCheck treats as any version.
            if (arr.length > 2) {
                try {
                    existingPackageVersion = Integer.parseInt(arr[2]);
                } catch (Exception e) {
                    existingPackageVersion = -1;
                    e.printStackTrace();
                }
            } else existingPackageVersion = -1;
        } else if (suggestionValidationRule.contains("Imei")) {
            preCheckStrategy = IMEI_NOT_NULL;
        }
    }

    /**
     * Always returns an empty string, unlike the no-argument getTodoCommand, which returns the
     * stored field.
     */
    public String getTodoCommand(Context mainContext) {
        return "";
    }

    public String getHtmlDescription() {
        return htmlDescription;
    }

    public void setHtmlDescription(String htmlDescription) {
        this.htmlDescription = htmlDescription;
    }

    public String getActionOnClickType() {
        return actionOnClickType;
    }

    public void setActionOnClickType(String actionOnClickType) {
        this.actionOnClickType = actionOnClickType;
    }

    public UUID getCallToActionId() {
        return callToActionId;
    }

    public void setCallToActionId(UUID callToActionId) {
        this.callToActionId = callToActionId;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setTodoCommand(String todoCommand) {
        this.todoCommand = todoCommand;
    }

    public String getTodoCommand() {
        return this.todoCommand;
    }

    /**
     * Boxes the int strategy.
     */
    public Integer getCheckStrategy() {
        return checkStrategy;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public Integer getExistingPackageVersion() {
        return existingPackageVersion;
    }

    public void setExistingPackageVersion(Integer existingPackageVersion) {
        this.existingPackageVersion = existingPackageVersion;
    }

    public Boolean getShowDescriptionInDirect() {
        return showDescriptionInDirect;
    }

    public void setShowDescriptionInDirect(Boolean showDescriptionInDirect) {
        this.showDescriptionInDirect = showDescriptionInDirect;
    }

    public String getParallelJobChecker() {
        return parallelJobChecker;
    }

    public void setParallelJobChecker(String parallelJobChecker) {
        this.parallelJobChecker = parallelJobChecker;
    }

    public String getCheckPack() {
        return checkPack;
    }

    public void setCheckPack(String checkPack) {
        this.checkPack = checkPack;
    }

    public String getExistingPackageName() {
        return existingPackageName;
    }

    public void setExistingPackageName(String existingPackageName) {
        this.existingPackageName = existingPackageName;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getPreCheckStrategy() {
        return preCheckStrategy;
    }

    public void setPreCheckStrategy(int preCheckStrategy) {
        this.preCheckStrategy = preCheckStrategy;
    }

    public Integer getStartType() {
        return startType;
    }

    public void setStartType(Integer startType) {
        this.startType = startType;
    }

    public String getNotExistingPackageName() {
        return notExistingPackageName;
    }

    public void setNotExistingPackageName(String notExistingPackageName) {
        this.notExistingPackageName = notExistingPackageName;
    }
}
