/*
 * String constants for the permission API: scope names used in request paths, plus the JSON keys
 * and access values of permission settings. Scope.LIST is the whitelist PermissionMessage.setScope
 * checks before building its action path, so a new scope constant must also be added to LIST to be
 * requestable.
 */
package net.talveren.asdk.core.apinet.permission;

public class PermissionConst {

	/**
	 * The constants of scope for permission
	 */
	public static final class Scope {
		/**
		 * Private constructor, since Scope only holds constants.
		 */
		private Scope() {
		}

		/**
		 * Each scope value is the exact path segment appended to user/me/permission/, e.g. PROFILE
		 * gives user/me/permission/profile.
		 */
		public static final String PROFILE = "profile";
		public static final String PROFILE_WRITE = "profile_write";
		public static final String FRIEND_FACEBOOK = "friend_facebook";
		public static final String FRIEND_TWITTER = "friend_twitter";
		public static final String FRIEND_GMAIL = "friend_gmail";
		public static final String STREAM = "stream";
		public static final String STREAM_PHOTO = "stream_photo";
		public static final String STREAM_LIKE = "stream_like";
		public static final String NOTIFICATION = "notification";
		public static final String NOTIFICATION_ANNOUNCE = "notification_announce";
		public static final String NOTIFICATION_MESSAGE = "notification_message";
		public static final String NOTIFICATION_PUSH = "notification_push";
		public static final String ADDRESS_BOOK = "address_book";
		public static final String SPECIAL_APPLICATION = "special_application";

		public static final String MESSENGER = "messenger";

		// Permission@Share
		public static final String SHARE_GREE = "share_gree";
		public static final String SHARE_FACEBOOK = "share_facebook";
		public static final String SHARE_TWITTER = "share_twitter";
		public static final String SHARE = "share";
		// permission@Request
		public static final String FRIEND = "friend";
		public static final String REQUEST = "request";
		public static final String INVITE = "invite";

		/**
		 * list of scope
		 */
		public static final String[] LIST = {
				PROFILE, PROFILE_WRITE,
				FRIEND_FACEBOOK, FRIEND_TWITTER, FRIEND_GMAIL,
				STREAM, STREAM_PHOTO, STREAM_LIKE,
				NOTIFICATION, NOTIFICATION_ANNOUNCE, NOTIFICATION_MESSAGE, NOTIFICATION_PUSH,
				ADDRESS_BOOK,
				SPECIAL_APPLICATION,
				MESSENGER,
				SHARE,
				SHARE_GREE,
				SHARE_FACEBOOK,
				SHARE_TWITTER,
				FRIEND,
				REQUEST,
				INVITE
		};

	}

	/**
	 * The constants of settings for permission
	 */
	public static final class Permission {
		/**
		 * Top-level key wrapping the settings in update bodies, written by PermissionApiPostData
		 * and required by PermissionUpdateMessage validation.
		 */
		public static final String KEY_PERMISSION = "permission";
		public static final String KEY_USER = "user";
		public static final String KEY_APP = "app";
		public static final String KEY_ACCESS = "access";

		/**
		 * Access values as plain strings; nothing in this code checks that settings use one of
		 * them.
		 */
		public static final String ALLOW = "ALLOW";
		public static final String DENY = "DENY";
		public static final String NONE = "NONE";

	}
}
