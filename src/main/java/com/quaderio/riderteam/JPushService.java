package com.quaderio.riderteam;

import cn.jpush.android.service.JCommonService;

/**
 * JPush Service 要求继承自 JCommonService
 */
public class JPushService extends JCommonService {
}
