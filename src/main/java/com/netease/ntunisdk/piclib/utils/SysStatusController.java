package com.netease.ntunisdk.piclib.utils;

/** The system bars' state of the picker's screens; the built classes only hold a reference (ViewModelPicLib). */
public class SysStatusController {
}
