/*
 * Bridges Unity script calls to the Authorizer login, logout and upgrade flows, and reports each
 * outcome back as a message to a named Unity game object, tagged with a guid the caller supplies.
 * Each flow method posts its work to the UI thread of UnityPlayer.currentActivity, so the call
 * returns at once and the result arrives later through listener callbacks. A success message is
 * sent only when the local user has been updated, not when authorization itself completes, so the
 * receiver hears success once the new user state exists. Failure and cancel messages come straight
 * from each flow's own listener. One eagerly created instance is shared through getInstance.
 */
package net.talveren.asdk.unity;

import com.unity3d.player.UnityPlayer;

import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.util.Url;

public class AuthorizerPlugin extends UnityMessageSender {
    private static final String TAG = "AuthorizerPlugin";
    /**
     * Created when the class loads; with the private constructor this stays the only instance, and
     * Unity reaches it through getInstance.
     */
    private static AuthorizerPlugin plugin = new AuthorizerPlugin();

    private AuthorizerPlugin() {
    }

    public static AuthorizerPlugin getInstance() {
        return plugin;
    }

    public boolean isAuthorized() {
        return Authorizer.isAuthorized();
    }

    public boolean isSandbox() {
        return Url.isSandbox();
    }

    /**
     * Delegates to login with the same arguments, so both names give the same thread hop, flow and
     * messages.
     */
    public void authorize(final String gameObjectName, final String guid) {
        login(gameObjectName, guid);
    }

    /**
     * Read on the calling thread, unlike the flows below, so it returns whatever Authorizer holds
     * now; read right after login is called, it can still hold the value from before that login
     * finishes.
     */
    public String getOAuthAccessToken() {
        return Authorizer.getOAuthAccessToken();
    }

    public String getOAuthAccessTokenSecret() {
        return Authorizer.getOAuthAccessTokenSecret();
    }

    public void login(final String gameObjectName, final String guid) {
        GLog.v(TAG, "login");
        // UnityPlayer.currentActivity is dereferenced right here on the calling thread, so it must
        // be non-null when login is called; the authorize flow itself then starts on the UI
        // thread.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Authorizer.authorize(UnityPlayer.currentActivity,
                        new Authorizer.AuthorizeListener() {
                            @Override
                            public void onAuthorized() {
                                // success is reported through the updated local user listener
                            }

                            @Override
                            public void onError() {
                                // gameObjectName and guid are captured for all three outcomes, so
                                // Unity can match any reply to this request; none of them carries
                                // a message body.
                                sendFailureMessage(gameObjectName, guid, null);
                            }

                            @Override
                            public void onCancel() {
                                sendCancelMessage(gameObjectName, guid, null);
                            }
                        }, new Authorizer.UpdatedLocalUserListener() {
                            @Override
                            public void onUpdateLocalUser() {
                                sendSuccessMessage(gameObjectName, guid, null);
                            }
                        }
                        );
            }
        });
    }

    /**
     * Same flow and messages as login, except userGrade is passed on to Authorizer.authorize.
     */
    public void directLogin(final String gameObjectName, final String guid, int userGrade) {
        GLog.v(TAG, "directLogin");
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The trailing userGrade selects the authorize overload that takes a grade; unlike
                // upgrade, no range check is made on it here.
                Authorizer.authorize(UnityPlayer.currentActivity,
                        new Authorizer.AuthorizeListener() {
                            @Override
                            public void onAuthorized() {
                                // success is reported through the updated local user listener
                            }

                            @Override
                            public void onError() {
                                sendFailureMessage(gameObjectName, guid, null);
                            }

                            @Override
                            public void onCancel() {
                                sendCancelMessage(gameObjectName, guid, null);
                            }
                        }, new Authorizer.UpdatedLocalUserListener() {
                            @Override
                            public void onUpdateLocalUser() {
                                sendSuccessMessage(gameObjectName, guid, null);
                            }
                        }, userGrade
                        );
            }
        });
    }

    /**
     * The logout call also takes authorize listeners, so two receivers and two guids are kept
     * apart. Logout outcomes go to logoutReceiver with logoutGuid, and outcomes of the authorize
     * flow go to loginReceiver with loginGuid. For example, a logout that succeeds followed by a
     * cancelled authorize sends success to the first receiver and cancel to the second.
     */
    public void logout(final String logoutReceiver, final String loginReceiver,
            final String logoutGuid, final String loginGuid) {
        GLog.v(TAG, "logout");
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Authorizer.logout(UnityPlayer.currentActivity,
                        new Authorizer.LogoutListener() {
                            @Override
                            public void onLogout() {
                                sendSuccessMessage(logoutReceiver, logoutGuid, null);
                            }

                            @Override
                            public void onError() {
                                sendFailureMessage(logoutReceiver, logoutGuid, null);
                            }

                            @Override
                            public void onCancel() {
                                sendCancelMessage(logoutReceiver, logoutGuid, null);
                            }
                        }, new Authorizer.AuthorizeListener() {
                            @Override
                            public void onAuthorized() {
                                // success is reported through the updated local user listener
                            }

                            @Override
                            public void onError() {
                                sendFailureMessage(loginReceiver, loginGuid, null);
                            }

                            @Override
                            public void onCancel() {
                                sendCancelMessage(loginReceiver, loginGuid, null);
                            }
                        }, new Authorizer.UpdatedLocalUserListener() {
                            @Override
                            public void onUpdateLocalUser() {
                                sendSuccessMessage(loginReceiver, loginGuid, null);
                            }
                        }
                );
            }
        });
    }

    /**
     * No authorize listeners are passed, so only logoutReceiver hears back; the trailing false is
     * handed to Authorizer.directLogout unchanged.
     */
    public void directLogout(final String logoutReceiver, final String logoutGuid) {
        GLog.v(TAG, "directLogout");
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Authorizer.directLogout(UnityPlayer.currentActivity,
                        new Authorizer.LogoutListener() {
                            @Override
                            public void onLogout() {
                                sendSuccessMessage(logoutReceiver, logoutGuid, null);
                            }

                            @Override
                            public void onError() {
                                sendFailureMessage(logoutReceiver, logoutGuid, null);
                            }

                            @Override
                            public void onCancel() {
                                sendCancelMessage(logoutReceiver, logoutGuid, null);
                            }
                        }, false
                );
            }
        });
    }

    public void upgrade(final String gameObjectName, final String guid, final int grade) {
        GLog.v(TAG, "upgrade = " + grade);

        // Only grades 2 and 3 pass. Any other value, for example 4, fails at once on the calling
        // thread with the text "Invalid user grade: 4", and nothing is posted to the UI thread.
        if (!(grade == 2 || grade == 3)) {
            sendFailureMessage(gameObjectName, guid, "Invalid user grade: " + grade);
            return;
        }

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Authorizer.upgrade(UnityPlayer.currentActivity, grade,
                        new Authorizer.UpgradeListener() {
                            @Override
                            public void onUpgrade() {
                                // success is reported through the updated local user listener
                            }

                            @Override
                            public void onError() {
                                sendFailureMessage(gameObjectName, guid, null);
                            }

                            @Override
                            public void onCancel() {
                                sendCancelMessage(gameObjectName, guid, null);
                            }
                        }, new Authorizer.UpdatedLocalUserListener() {
                            @Override
                            public void onUpdateLocalUser() {
                                sendSuccessMessage(gameObjectName, guid, null);
                            }
                        }
                );
            }
        });
    }
}
