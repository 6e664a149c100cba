package com.adapter.oishi.Activity

/**
 * Where ExceptionHandle relaunches the app after a crash: the same start as the launcher.
 */
class MainActivity : SplashScreenActivity()
