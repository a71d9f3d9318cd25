/*
 * Picks styles and drawables for the app's screens and widgets from two global settings,
 * GlobalApp.mDeviceType and GlobalApp.mAppTheme, and applies them to the activity or view passed
 * in. The theme methods share one two-level switch. Revo One devices look at the app theme to
 * choose between normal and Hello Kitty resources. The Batman, Superman, Bianco and unknown device
 * types get fixed resources or none. The two device-list methods take the device type as an
 * argument instead of reading the global, and getDeviceType turns a product name into the integer
 * those switches expect. Each call reads the globals afresh, so they must hold their values before
 * any theme method runs.
 */
package com.galdador.android.smartcontrol.utils;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;

import com.galdador.android.smartcontrol.R;
import com.galdador.android.smartcontrol.application.GlobalApp;
import com.galdador.android.ui.AcerStyleDialog;
import com.galdador.android.ui.AcerStyleProgressBar;

/**
 * Holds only static members and keeps no state of its own; each result depends on GlobalApp
 * fields, the arguments or SUPPORT_DEVICE.
 */
public class ThemeUtils {

    /**
     * Values expected in GlobalApp.mAppTheme; the Revo One branches below match only these two,
     * and any other value makes most of them apply nothing.
     */
    public static final int VALUE_THEME_NORMAL = 0;
    public static final int VALUE_THEME_HELLO_KITTY = 1;
	
    /**
     * Codes expected in GlobalApp.mDeviceType; they must stay equal to positions in
     * SUPPORT_DEVICE, since getDeviceType returns the loop index itself, e.g. "s1-600" sits at
     * index 2, which is DEVICE_BIANCO.
     */
    public static final int DEVICE_REVO_ONE = 0;
    public static final int DEVICE_BATMAN = 1;
    public static final int DEVICE_BIANCO = 2;
    public static final int DEVICE_SUPERMAN = 3;
    
    // Index in this array is the device type
    public static final String[] SUPPORT_DEVICE = {
    	"revo one rl85",
    	"m1-601",
    	"s1-600",
    	"m2-601",
    };
    
    /**
     * Activity.setTheme only affects views inflated afterwards, so this has to run before the
     * activity calls setContentView. For Revo One with mAppTheme 1 the Hello Kitty style is set;
     * for Revo One with a theme outside 0 and 1 no setTheme call happens and the activity keeps
     * whatever theme it already has.
     */
    public static void onActivitySetAppTheme(Activity activity) {
    	switch(GlobalApp.mDeviceType) {
            case DEVICE_REVO_ONE : 
            	switch (GlobalApp.mAppTheme) {
				case VALUE_THEME_NORMAL:
					activity.setTheme(R.style.SmartControl_AppTheme);
                     break;
				case VALUE_THEME_HELLO_KITTY:
					activity.setTheme(R.style.SmartControl_AppTheme_HelloKitty);
                     break;
                default:
                    break;
                }
                break;
            // Batman and Superman fall through to one branch; Bianco and unknown codes reach the
            // same normal style through separate branches, so all three paths must be edited
            // together to change it.
            case DEVICE_BATMAN : 
            case DEVICE_SUPERMAN :            
            	activity.setTheme(R.style.SmartControl_AppTheme);
                break;
            case DEVICE_BIANCO : 
            	activity.setTheme(R.style.SmartControl_AppTheme);
            	break;
            default:
            	activity.setTheme(R.style.SmartControl_AppTheme);
                break;
        }	
	}
    
    /**
     * Only Revo One with Hello Kitty gets a transparent style here; Revo One with theme 0 and
     * every other device receive the ordinary SmartControl_AppTheme, so the activity is opaque for
     * them.
     */
    public static void onActivitySetTransparentTheme(Activity activity){
    	switch(GlobalApp.mDeviceType) {
            case DEVICE_REVO_ONE : 
            	switch (GlobalApp.mAppTheme) {
				case VALUE_THEME_NORMAL:
					activity.setTheme(R.style.SmartControl_AppTheme);
                     break;
				case VALUE_THEME_HELLO_KITTY:
					activity.setTheme(R.style.SmartControl_TransparentTheme);
                     break;
                default:
                    break;
                }
                break;
            case DEVICE_BATMAN : 
            case DEVICE_SUPERMAN : 
            	activity.setTheme(R.style.SmartControl_AppTheme);
                break;
            case DEVICE_BIANCO:
            	activity.setTheme(R.style.SmartControl_AppTheme);
            	break;
            default:
            	activity.setTheme(R.style.SmartControl_AppTheme);
                break;
        }
    }
    
    /**
     * Makes the same choice as onActivitySetTransparentTheme, except that the Hello Kitty case
     * uses the TransparentActivity style instead of SmartControl_TransparentTheme.
     */
    public static void onActivitySetTransparent(Activity activity) {
    	switch(GlobalApp.mDeviceType) {
            case DEVICE_REVO_ONE : 
            	switch (GlobalApp.mAppTheme) {
				case VALUE_THEME_NORMAL:
					activity.setTheme(R.style.SmartControl_AppTheme);
                     break;
				case VALUE_THEME_HELLO_KITTY:
					activity.setTheme(R.style.TransparentActivity);
                     break;
                default:
                    break;
                }
                break;
            case DEVICE_BATMAN : 
            case DEVICE_SUPERMAN : 
            	activity.setTheme(R.style.SmartControl_AppTheme);
                break;
            case DEVICE_BIANCO:
            	activity.setTheme(R.style.SmartControl_AppTheme);
            	break;
            default:
            	activity.setTheme(R.style.SmartControl_AppTheme);
                break;
        }    	
    }
    
    /**
     * Pin code screens get the Hello Kitty style only on Revo One with theme 1; every other known
     * or unknown device gets the normal pin code style.
     */
    public static void onActivityPinCodeTheme(Activity activity) {
    	switch(GlobalApp.mDeviceType) {
            case DEVICE_REVO_ONE : 
            	switch (GlobalApp.mAppTheme) {
				case VALUE_THEME_NORMAL:
					activity.setTheme(R.style.SmartControl_PinCode_Normal);
                     break;
				case VALUE_THEME_HELLO_KITTY:
					activity.setTheme(R.style.SmartControl_PinCode_HelloKitty);
                     break;
                default:
                    break;
                }
                break;
            case DEVICE_BATMAN : 
            case DEVICE_SUPERMAN :             	
            	activity.setTheme(R.style.SmartControl_PinCode_Normal);
                break;
            case DEVICE_BIANCO:
            	activity.setTheme(R.style.SmartControl_PinCode_Normal);
            	break;
            default:
            	activity.setTheme(R.style.SmartControl_PinCode_Normal);
                break;
        }
    }
    
    /**
     * As in the other activity methods, an unrecognized mAppTheme on Revo One skips setTheme
     * entirely rather than falling back to the normal style.
     */
    public static void onActivitySetNoActionBarTheme(Activity activity) {
    	switch(GlobalApp.mDeviceType) {
            case DEVICE_REVO_ONE : 
            	switch (GlobalApp.mAppTheme) {
				case VALUE_THEME_NORMAL:
					activity.setTheme(R.style.SmartControlNoActionBarTheme_Normal);
                     break;
				case VALUE_THEME_HELLO_KITTY:
					activity.setTheme(R.style.SmartControlNoActionBarTheme_HelloKitty);
                     break;
                default:
                    break;
                }
                break;
            case DEVICE_BATMAN : 
            case DEVICE_SUPERMAN :             	
            	activity.setTheme(R.style.SmartControlNoActionBarTheme_Normal);
                break;
            case DEVICE_BIANCO:
            	activity.setTheme(R.style.SmartControlNoActionBarTheme_Normal);
            	break;
            default:
            	activity.setTheme(R.style.SmartControlNoActionBarTheme_Normal);
                break;
        }
    }
    
    /**
     * Portal screens: Hello Kitty portal style for Revo One with theme 1, the normal portal style
     * for all other device types.
     */
    public static void onActivityPortalTheme(Activity activity) {
    	switch(GlobalApp.mDeviceType) {
            case DEVICE_REVO_ONE : 
            	switch (GlobalApp.mAppTheme) {
				case VALUE_THEME_NORMAL:
					activity.setTheme(R.style.SmartControl_Portal_Normal);
                     break;
				case VALUE_THEME_HELLO_KITTY:
					activity.setTheme(R.style.SmartControl_Portal_HelloKitty);
                     break;
                default:
                    break;
                }
                break;
            case DEVICE_BATMAN : 
            case DEVICE_SUPERMAN :
            	activity.setTheme(R.style.SmartControl_Portal_Normal);
                break;
            case DEVICE_BIANCO:
            	activity.setTheme(R.style.SmartControl_Portal_Normal);
            	break;
            default:
            	activity.setTheme(R.style.SmartControl_Portal_Normal);
                break;
        }
    }
    
    /**
     * Tutorial screens follow the same mapping; the Hello Kitty tutorial style is reachable only
     * through the Revo One branch.
     */
    public static void onActivityTutorialTheme(Activity activity) {
    	switch(GlobalApp.mDeviceType) {
            case DEVICE_REVO_ONE : 
            	switch (GlobalApp.mAppTheme) {
				case VALUE_THEME_NORMAL:
					activity.setTheme(R.style.SmartControl_Tutorial_Normal);
                     break;
				case VALUE_THEME_HELLO_KITTY:
					activity.setTheme(R.style.SmartControl_Tutorial_HelloKitty);
                     break;
                default:
                    break;
                }
                break;
            case DEVICE_BATMAN : 
            case DEVICE_SUPERMAN :
            	activity.setTheme(R.style.SmartControl_Tutorial_Normal);
                break;
            case DEVICE_BIANCO:
            	activity.setTheme(R.style.SmartControl_Tutorial_Normal);
            	break;
            default:
            	activity.setTheme(R.style.SmartControl_Tutorial_Normal);
                break;
        }
    }
    
    /**
     * Keyboard and mouse screens follow the same mapping; setKBMouseFunctionImageLevel makes the
     * matching choice for images on those screens.
     */
    public static void onActivityKBMouseTheme(Activity activity) {
    	switch(GlobalApp.mDeviceType) {
            case DEVICE_REVO_ONE : 
            	switch (GlobalApp.mAppTheme) {
				case VALUE_THEME_NORMAL:
					activity.setTheme(R.style.SmartControl_KBMouse_Normal);
                     break;
				case VALUE_THEME_HELLO_KITTY:
					activity.setTheme(R.style.SmartControl_KBMouse_HelloKitty);
                     break;
                default:
                    break;
                }
                break;
            case DEVICE_BATMAN : 
            case DEVICE_SUPERMAN :
            	activity.setTheme(R.style.SmartControl_KBMouse_Normal);
                break;
            case DEVICE_BIANCO:
            	activity.setTheme(R.style.SmartControl_KBMouse_Normal);
            	break;
            default:
            	activity.setTheme(R.style.SmartControl_KBMouse_Normal);
                break;
        }    	
    }
    
    /**
     * Device list screens: the Hello Kitty list style only for Revo One with theme 1, the normal
     * list style otherwise.
     */
    public static void onActivityDeviceListTheme(Activity activity) {
    	switch(GlobalApp.mDeviceType) {
            case DEVICE_REVO_ONE : 
            	switch (GlobalApp.mAppTheme) {
				case VALUE_THEME_NORMAL:
					activity.setTheme(R.style.SmartControl_DeviceList_Normal);
                     break;
				case VALUE_THEME_HELLO_KITTY:
					activity.setTheme(R.style.SmartControl_DeviceList_HelloKitty);
                     break;
                default:
                    break;
                }
                break;
            case DEVICE_BATMAN : 
            case DEVICE_SUPERMAN :
            	activity.setTheme(R.style.SmartControl_DeviceList_Normal);
                break;
            case DEVICE_BIANCO:
            	activity.setTheme(R.style.SmartControl_DeviceList_Normal);
            	break;
            default:
            	activity.setTheme(R.style.SmartControl_DeviceList_Normal);
                break;
        }
    }
    
    /**
     * Replaces the view's whole background; Revo One with Hello Kitty gets the transparent Hello
     * Kitty drawable, and every other known or unknown device gets the plain button style.
     */
    public static void setPressedItemTransparentBgRes(View view){
    	switch(GlobalApp.mDeviceType) {
            case DEVICE_REVO_ONE : 
            	switch (GlobalApp.mAppTheme) {
				case VALUE_THEME_NORMAL:
					view.setBackgroundResource(R.drawable.acer_btn_bg_style);
                     break;
				case VALUE_THEME_HELLO_KITTY:
					view.setBackgroundResource(R.drawable.acer_btn_bg_style_transparent_hellokitty);
                     break;
                default:
                    break;
                }
                break;
            case DEVICE_BATMAN : 
            case DEVICE_SUPERMAN :          	
            	view.setBackgroundResource(R.drawable.acer_btn_bg_style);
                break;
            case DEVICE_BIANCO:
            	view.setBackgroundResource(R.drawable.acer_btn_bg_style);
            	break;
            default:
            	view.setBackgroundResource(R.drawable.acer_btn_bg_style);
                break;
        }
    }
    
    /**
     * Sets a background in only one case, Revo One with Hello Kitty; in every other case the view
     * is left untouched, so whatever background it already had stays.
     */
    public static void setPinCodeCopyrightRes(View view){
    	switch(GlobalApp.mDeviceType) {
            case DEVICE_REVO_ONE : 
            	switch (GlobalApp.mAppTheme) {
            	case VALUE_THEME_NORMAL:
					break;
				case VALUE_THEME_HELLO_KITTY:
					view.setBackgroundResource(R.drawable.pincode_copyright);
                     break;
                default:
                    break;
                }
                break;
            case DEVICE_BATMAN : 
            case DEVICE_SUPERMAN : 
            	break;
            case DEVICE_BIANCO:
            	break;
            default:
                break;
        }    	
    }
    
    /**
     * Changes only the switch's thumb drawable; the track and checked state are left as they are.
     */
    public static void setSettingsWifiHotspotRes(Switch wifiHotspotSwitch){
    	switch(GlobalApp.mDeviceType) {
            case DEVICE_REVO_ONE : 
            	switch (GlobalApp.mAppTheme) {
				case VALUE_THEME_NORMAL:
					wifiHotspotSwitch.setThumbResource(R.drawable.switch_thumb);
                     break;
				case VALUE_THEME_HELLO_KITTY:
					wifiHotspotSwitch.setThumbResource(R.drawable.switch_thumb_hellokitty);
                     break;
                default:
                    break;
                }
                break;
            case DEVICE_BATMAN : 
            case DEVICE_SUPERMAN :          	
            	wifiHotspotSwitch.setThumbResource(R.drawable.switch_thumb);
                break;
            case DEVICE_BIANCO:
            	wifiHotspotSwitch.setThumbResource(R.drawable.switch_thumb);
            	break;
            default:
            	wifiHotspotSwitch.setThumbResource(R.drawable.switch_thumb);
                break;
        }
    }
    
    public static void setTouchPadCopyrightRes(View view){
    	switch(GlobalApp.mDeviceType) {
            case DEVICE_REVO_ONE : 
            	switch (GlobalApp.mAppTheme) {
            	case VALUE_THEME_NORMAL:
					break;
				case VALUE_THEME_HELLO_KITTY:
					view.setBackgroundResource(R.drawable.touchpad_copyright);
                     break;
                default:
                    break;
                }
                break;
            case DEVICE_BATMAN : 
            case DEVICE_SUPERMAN : 
            	break;
            case DEVICE_BIANCO:
            	break;
            default:
                break;
        }    	
    }
    
    /**
     * Switches on the deviceType argument rather than GlobalApp.mDeviceType, so each call can
     * style for a device other than the current one, while the theme still comes from the global.
     * Example: deviceType 2 gives the bianco scan drawable whatever the theme, while deviceType 0
     * with theme 1 gives the Hello Kitty one.
     */
    public static void setDeviceListBTStatusRes(ImageView imageView, int deviceType) {
    	switch(deviceType) {
            case DEVICE_REVO_ONE : 
            	switch (GlobalApp.mAppTheme) {
				case VALUE_THEME_NORMAL:
					imageView.setImageResource(R.drawable.device_list_bt_scan_status);
                     break;
				case VALUE_THEME_HELLO_KITTY:
					imageView.setImageResource(R.drawable.device_list_bt_scan_status_hellokitty);
                     break;
                default:
                    break;
                }
                break;
            // The two device-list methods and setActionIconRes are the only places where Batman,
            // Superman and Bianco get resources of their own; everywhere else they share the
            // normal ones.
            case DEVICE_BATMAN : 
            case DEVICE_SUPERMAN : 
            	imageView.setImageResource(R.drawable.device_list_bt_scan_status_batman);
                break;
            case DEVICE_BIANCO:
            	imageView.setImageResource(R.drawable.device_list_bt_scan_status_bianco);
            	break;
            default:
            	imageView.setImageResource(R.drawable.device_list_bt_scan_status);
                break;
        }    	
    }
    
    /**
     * Uses the same device mapping as setDeviceListBTStatusRes for the connected icon; a Revo One
     * theme outside 0 and 1 leaves the image unchanged.
     */
    public static void setDeviceListBTConnectedRes(ImageView imageView, int deviceType){
    	switch(deviceType) {
            case DEVICE_REVO_ONE : 
            	switch (GlobalApp.mAppTheme) {
				case VALUE_THEME_NORMAL:
					imageView.setImageResource(R.drawable.device_list_bt_connected);
                     break;
				case VALUE_THEME_HELLO_KITTY:
					imageView.setImageResource(R.drawable.device_list_bt_connected_hellokitty);
                     break;
                default:
                    break;
                }
                break;
            case DEVICE_BATMAN : 
            case DEVICE_SUPERMAN : 
            	imageView.setImageResource(R.drawable.device_list_bt_connected_batman);
                break;
            case DEVICE_BIANCO:
            	imageView.setImageResource(R.drawable.device_list_bt_connected_bianco);
            	break;
            default:
            	imageView.setImageResource(R.drawable.device_list_bt_connected);
                break;
        }
    }
    
    /**
     * Passes a drawable id to AcerStyleProgressBar.setProgressBarResource; only Revo One with
     * Hello Kitty gets the Hello Kitty connecting drawable.
     */
    public static void setConnectProgressbarRes(AcerStyleProgressBar bar){
    	switch(GlobalApp.mDeviceType) {
            case DEVICE_REVO_ONE : 
            	switch (GlobalApp.mAppTheme) {
				case VALUE_THEME_NORMAL:
					bar.setProgressBarResource(R.drawable.connecting_progressbar);
                     break;
				case VALUE_THEME_HELLO_KITTY:
					bar.setProgressBarResource(R.drawable.connecting_progressbar_hellokitty);
                     break;
                default:
                    break;
                }
                break;
            case DEVICE_BATMAN : 
            case DEVICE_SUPERMAN : 
            	bar.setProgressBarResource(R.drawable.connecting_progressbar);
                break;
            case DEVICE_BIANCO:
            	bar.setProgressBarResource(R.drawable.connecting_progressbar);
            	break;
            default:
            	bar.setProgressBarResource(R.drawable.connecting_progressbar);
                break;
        } 
    }

    /**
     * Returns a color resource id instead of applying anything; the caller has to resolve the id
     * and apply it to its list selector.
     */
    public static int setMenuListSelectorRes() {
    	// Starting from the normal color means a Revo One theme outside 0 and 1 still returns a
    	// usable id, unlike the void methods, which then apply nothing.
    	int resId = R.color.touchpanel_btn_p;
    	switch(GlobalApp.mDeviceType) {
            case DEVICE_REVO_ONE : 
            	switch (GlobalApp.mAppTheme) {
				case VALUE_THEME_NORMAL:
					resId = R.color.touchpanel_btn_p;
                     break;
				case VALUE_THEME_HELLO_KITTY:
					resId = R.color.hellokitty_theme_pressed_pink;
                     break;
                default:
                    break;
                }
                break;
            case DEVICE_BATMAN : 
            case DEVICE_SUPERMAN : 
            	resId = R.color.touchpanel_btn_p;
                break;
            case DEVICE_BIANCO:
            	resId = R.color.touchpanel_btn_p;
            	break;
            default:
            	resId = R.color.touchpanel_btn_p;
                break;
        } 
    	return resId;
    }
    
    /**
     * Both Revo One themes show the same image, so there the theme only matters in that an unknown
     * theme sets no image; Batman and Superman share one variant and Bianco has its own.
     */
    public static void setActionIconRes(ImageView img) {
    	switch(GlobalApp.mDeviceType) {
            case DEVICE_REVO_ONE : 
            	switch (GlobalApp.mAppTheme) {
				case VALUE_THEME_NORMAL:
					img.setImageResource(R.drawable.img_acerrevosuite);
                     break;
				case VALUE_THEME_HELLO_KITTY:
					img.setImageResource(R.drawable.img_acerrevosuite);
                     break;
                default:
                    break;
                }
                break;
            case DEVICE_BATMAN : 
            case DEVICE_SUPERMAN : 
            	img.setImageResource(R.drawable.img_acerrevosuite_batman); 
                break;
            case DEVICE_BIANCO:
            	img.setImageResource(R.drawable.img_acerrevosuite_bianco); 
            	break;
            default:
            	img.setImageResource(R.drawable.img_acerrevosuite);
                break;
        } 
    }
    
    /**
     * Only Revo One with Hello Kitty changes the dialog; every other case hands it back unchanged.
     * The same instance is returned so the call can be used inline.
     */
    public static AcerStyleDialog setDialogStyle(AcerStyleDialog dialog) {
    	switch(GlobalApp.mDeviceType) {
            case DEVICE_REVO_ONE : 
            	switch (GlobalApp.mAppTheme) {
				case VALUE_THEME_HELLO_KITTY:
					dialog.setTitleLineColor(R.color.hellokitty_theme_pressed_pink);
					// setTitleLineColor is given the resource id, while setTitleTextColor is given
					// the resolved color value read through GlobalApp.mAppContext, so that context
					// must be set before this runs.
					dialog.setTitleTextColor(GlobalApp.mAppContext.getResources().getColor(R.color.hellokitty_theme_pressed_pink));					
                     break;
                default:
                    break;
                }
                break;
            case DEVICE_BATMAN : 
            case DEVICE_SUPERMAN :
            // These device types fall through to the default case, so their dialogs come back
            // unchanged.
            case DEVICE_BIANCO:
            default:
                break;
        } 
    	return dialog;
    }
    
    /**
     * Selects which level of the image's drawable is drawn: level 1 for Revo One with Hello Kitty
     * and level 0 for the other cases. A Revo One theme outside 0 and 1 leaves the current level
     * as it is.
     */
    public static void setKBMouseFunctionImageLevel(ImageView img) {
    	switch(GlobalApp.mDeviceType) {
            case DEVICE_REVO_ONE : 
            	switch (GlobalApp.mAppTheme) {
            	case VALUE_THEME_NORMAL:
					img.setImageLevel(0);
					break;
				case VALUE_THEME_HELLO_KITTY:
					img.setImageLevel(1);
                     break;
                default:
                    break;
                }
                break;
            case DEVICE_BATMAN : 
            case DEVICE_SUPERMAN : 
            	img.setImageLevel(0);
                break;
            case DEVICE_BIANCO:
            	img.setImageLevel(0);
            	break;
            default:
            	img.setImageLevel(0);
                break;
        } 
    	
    }
    
    // Unknown product names map to DEVICE_REVO_ONE
    public static int getDeviceType(String product_name){
    	// This initial value is what sends unmatched names to index 0.
    	int device_type = 0;
    	// There is no break, so every entry is checked and the last match would win; with the
    	// current distinct names only one entry can match. The comparison ignores case, so
    	// "M1-601" returns 1, which is DEVICE_BATMAN. A null product_name throws
    	// NullPointerException at the equalsIgnoreCase call.
    	for (int i = 0; i< SUPPORT_DEVICE.length; i++){
		     if (product_name.equalsIgnoreCase(SUPPORT_DEVICE[i])) {
		    	 device_type = i;		    			 
		     }
		}
		return device_type;
    }

}
