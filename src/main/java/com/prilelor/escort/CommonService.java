/*
 * Subclasses the JPush common service unchanged, so the app has its own service class.
 */
package com.prilelor.escort;

import cn.jpush.android.service.JCommonService;

public class CommonService extends JCommonService {}
