// Stand-in for the maker's module com.qixinginc.module.smartapp, which no registry serves.
package com.qixinginc.module.smartapp.app;

import com.qixinginc.module.smartapp.base.BaseActivity;

public class QXActivity extends BaseActivity {
}
