package com.pelnoro.snack

/**
 * 推送通知的显示策略状态，由 Native Receiver 读取以决定是否显示系统通知。
 */
object SnackPushPolicy {
  /** 应用在前台。 */
  @Volatile var foreground = false

  /** 当前作用域键 `ownerType:tenantId:userId`。 */
  @Volatile var scope = ""

  /** 当前页面路径；与通知目标路径相同时不显示通知。 */
  @Volatile var path = ""
}
