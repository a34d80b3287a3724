/*
 * Holds the server's addresses in static fields that init fills in. Each address is the base
 * server address followed by a fixed path. The base is the "server_address" preference when it is
 * set, and the string resource of the same name otherwise. Every field is null until init runs and
 * changes only when init runs again, so init must come before any request is built.
 */
package com.minonix.iportal.util;

import android.content.Context;

import cn.edu.cumt.iportal.R;

/**
 * The portal server's addresses, built at start from the setting "server_address" (a preference,
 * else the string resource of that name).
 */
public class Urls {

	public static String SERVER;

	/** 1 when box conversations open as message cards (DialogMsgComponentActivity). */
	public static int UserNewMsgPage = 1;

	public static String Login_URL;

	public static String MyFavorite_Detail_Url;
	public static String MyFavorite_IsFavor_Url;
	public static String Add_MyFavorite_URL;
	public static String Delete_MyFavorite_URL;
	public static String CreateCommentByArticleId_URL;
	public static String CreateCommentNoUserByArticleId_URL;
	public static String QueryCommentByArticleId_URL;

	public static String Query_Friend_List_URL;
	public static String Check_Friend_By_Id_URL;
	public static String MoveFriend_URL;
	public static String Move_Friend_From_Blacklist;
	public static String DeleteFriend_URL;
	public static String Update_Group_Name_URL;
	public static String AddGroup_URL;
	public static String DeleteGroups_URL;
	public static String AdjustFriendGroup_URL;
	public static String Query_Contact_URL;

	/** The message service: the request's "method" names the call. */
	public static String Query_Chat_Message_URL;
	/**
	 * This is the same address as Query_Chat_Message_URL, so a query and a delete differ only in
	 * the request's "method".
	 */
	public static String Delete_Chat_Message_URL;

	/** Where message files are: MESSAGE_SERVER + "/im/" + the path an upload answers. */
	public static String MESSAGE_SERVER;
	/**
	 * Shares its "/im/" prefix with MESSAGE_SERVER file paths and Msg_Pic_Url.
	 */
	public static String Upload_Msg_Photo_URL;
	/** A message's picture or voice, with "?messageId=". */
	public static String Msg_Pic_Url;
	public static String CheckBlack_URL;
	public static String GET_BOX_INFO_URL;
	public static String SET_MESSAGE_READ_URL;
	public static String QueryGroupMessage_URL;
	public static String GroupSend_URL;
	public static String FetchPerChannel_URL;
	public static String RoleDepartment_URL;
	public static String RecentContacts_URL;
	public static String FetchOrg17_5_Url;
	public static String FetchUser17_5_Url;
	/** Followed by the box's number. */
	public static String Msg_Box_App_URL;
	/** Followed by the box's number. */
	public static String Msg_Box_Icon_URL;

	public static void init(Context ctx) {
		// A missing preference reads as "", which is why the check below falls back to the
		// resource.
		SERVER = SeuMobileUtil.getStringFromSharedPreferences(ctx, "server_address");
		if (SERVER.length() == 0) {
			SERVER = ctx.getString(R.string.server_address);
		}
		// Each address is the base followed by its path; a base of S gives S + "/login".
		Login_URL = SERVER + "/login";
		MyFavorite_Detail_Url = SERVER + "/article/detail";
		MyFavorite_IsFavor_Url = SERVER + "/favorite/isFavor";
		Add_MyFavorite_URL = SERVER + "/favorite/add";
		Delete_MyFavorite_URL = SERVER + "/favorite/delete";
		CreateCommentByArticleId_URL = SERVER + "/comment/create";
		CreateCommentNoUserByArticleId_URL = SERVER + "/comment/createNoUser";
		QueryCommentByArticleId_URL = SERVER + "/comment/list";
		Query_Friend_List_URL = SERVER + "/friend/list";
		Check_Friend_By_Id_URL = SERVER + "/friend/check";
		MoveFriend_URL = SERVER + "/friend/move";
		Move_Friend_From_Blacklist = SERVER + "/friend/moveFromBlacklist";
		DeleteFriend_URL = SERVER + "/friend/delete";
		Update_Group_Name_URL = SERVER + "/group/rename";
		AddGroup_URL = SERVER + "/group/add";
		DeleteGroups_URL = SERVER + "/group/delete";
		AdjustFriendGroup_URL = SERVER + "/group/sort";
		Query_Contact_URL = SERVER + "/contact/list";
		Query_Chat_Message_URL = SERVER + "/message";
		Delete_Chat_Message_URL = SERVER + "/message";
		// MESSAGE_SERVER is the same base as SERVER, so a file's address is SERVER + "/im/" + the
		// path that the upload returns.
		MESSAGE_SERVER = SERVER;
		Upload_Msg_Photo_URL = SERVER + "/im/upload";
		Msg_Pic_Url = SERVER + "/im/file";
		CheckBlack_URL = SERVER + "/friend/checkBlack";
		GET_BOX_INFO_URL = SERVER + "/box/info";
		SET_MESSAGE_READ_URL = SERVER + "/box/readAll";
		// QueryGroupMessage_URL and GroupSend_URL are the same address.
		QueryGroupMessage_URL = SERVER + "/groupmsg";
		GroupSend_URL = SERVER + "/groupmsg";
		FetchPerChannel_URL = SERVER + "/groupmsg/channels";
		RoleDepartment_URL = SERVER + "/groupmsg/roles";
		RecentContacts_URL = SERVER + "/groupmsg/recent";
		FetchOrg17_5_Url = SERVER + "/org/depts";
		FetchUser17_5_Url = SERVER + "/org/users";
		// Both box addresses end in a slash so the box number can be appended directly; box 7
		// gives SERVER + "/box/app/7".
		Msg_Box_App_URL = SERVER + "/box/app/";
		Msg_Box_Icon_URL = SERVER + "/box/icon/";
	}
}
