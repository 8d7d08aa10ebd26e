package com.elmevan.exsd.business.activity; public class BusinessAuthActivity extends android.app.Activity {}
