package com.h73.jhqyna.wxapi;

import com.netease.ntsharesdk.platform.WXEntry;

/** @noinspection ALL*/
   public class WXEntryActivity extends WXEntry {
   }
