package com.elmevan.exsd.my.activity; public class UserAuthActivity extends android.app.Activity {}
