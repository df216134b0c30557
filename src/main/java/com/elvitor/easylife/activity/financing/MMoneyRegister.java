/*
 * Shows the registration screen by setting its layout, its title and the back button; unlike
 * MMoneyProductActivity and MOtherActivity, it is not added to activityStack.
 */
package com.elvitor.easylife.activity.financing;

import android.os.Bundle;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;

/**    
 *  
 * @ClassName:     MMoneyRegister   
 * @Description:   注册界面
 */
public class MMoneyRegister extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mmoneyregister);
        
        setTitle(R.string.activity_mmoney_register_title);
        showBackButton();
    }
}
