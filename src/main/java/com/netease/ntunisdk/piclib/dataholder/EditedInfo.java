package com.netease.ntunisdk.piclib.dataholder;

/** The edits made to one media entity (ViewModelPicLib.editedInfoMap); no built screen edits yet. */
public class EditedInfo {
}
