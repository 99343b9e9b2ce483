/*
 * Finds label printers that this phone is connected to over Wi-Fi Direct and reports each one to
 * an LWPrintDiscoverPrinter with its group owner IP. startDiscover resets the shared state,
 * registers a broadcast receiver and starts peer discovery. The receiver turns peer changes into
 * requestPeers and connection changes into requestConnectionInfo, whose answers arrive in
 * onPeersAvailable and onConnectionInfoAvailable. Those two callbacks share mConnectedDevice and
 * mGroupOwnerIP, and a printer is only reported once both are known. Each report runs
 * addPeersDevice in a background task under a shared lock, and stopDiscover unregisters the
 * receiver.
 */
package com.epson.lwprint.sdk;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class LWPrintDiscoverPrinterWifiDirect implements WifiP2pManager.PeerListListener, WifiP2pManager.ConnectionInfoListener {

	private final String TAG = LWPrintDiscoverPrinterWifiDirect.class.getSimpleName();
	
	/**
	 * The category is compared as a decimal string with the first dash-separated part of a peer's
	 * primaryDeviceType, and the sub category with the third part.
	 */
	private static final int WIFIDIRECT_CATEGORY_PRINTERS = 3;
    private static final int WIFIDIRECT_SUB_CATEGORY_PRINTER= 1;

	private Context mContext;
	
	private LWPrintDiscoverPrinter mDiscoverPrinter;
	
	private WifiP2pManager p2pManager;
	private WifiP2pManager.Channel channel;
	
	/**
	 * Reset by startDiscover and set by the THIS_DEVICE_CHANGED branch of the receiver from this
	 * phone's own P2P status.
	 */
	private boolean mConnected;
	/**
	 * An empty string means no group owner address is known, and onPeersAvailable reports nothing
	 * while it is empty; startDiscover and a drop out of CONNECTED both reset it to empty.
	 */
	private String mGroupOwnerIP;
	/**
	 * Printer peer last seen as CONNECTED while an IP was known; onConnectionInfoAvailable reports
	 * only while this is set.
	 */
	private WifiP2pDevice mConnectedDevice;

	/**
	 * Serializes the addPeersDevice calls made from separate background tasks.
	 */
	private Object lockObject = new Object();
	
	public LWPrintDiscoverPrinterWifiDirect(Context context, LWPrintDiscoverPrinter discoverPrinter) {
		
		this.mContext = context;
		this.mDiscoverPrinter = discoverPrinter;
		
		p2pManager = (WifiP2pManager) this.mContext.getSystemService(Context.WIFI_P2P_SERVICE);
        // Passing the main looper makes the peer-list and connection-info callbacks run on the
        // main thread, the same thread as the broadcast receiver; the null listener means loss of
        // the channel is not observed.
        channel = p2pManager.initialize(context, context.getMainLooper(), null);
        
        LWPrintLogger.d(TAG, "Wi-Fi P2P: initialize success");
	}

	private void disConnectDevice() {
		
		if(p2pManager != null) {
			// Leaves the current P2P group; the outcome is only logged and no field is reset here.
			p2pManager.removeGroup(channel, new WifiP2pManager.ActionListener() {
				public void onSuccess() {
					LWPrintLogger.d(TAG, "Wi-Fi P2P: disconnect success");
		        }
		
		        public void onFailure(int resultValue) {
		        	LWPrintLogger.d(TAG, "Wi-Fi P2P: disconnect failed - " + resultValue);
		        }
		    });
		}
	}
	
	/**
	 * Turns a WifiP2pDevice status constant into a label for log lines; any value outside the five
	 * listed gives "Unknown".
	 */
	private String getDeviceStatus(int deviceStatus) {
	    switch (deviceStatus) {
	        case WifiP2pDevice.AVAILABLE: 
	        	return "Available";
	        case WifiP2pDevice.INVITED: 
	        	return "Invited";
	        case WifiP2pDevice.CONNECTED: 
	        	return "Connected";
	        case WifiP2pDevice.FAILED: 
	        	return "Failed";
	        case WifiP2pDevice.UNAVAILABLE: 
	        	return "Unavailable";
	        default: 
	        	return "Unknown";
	    }
	}

	/**
	 * True only when the device type splits into at least three dash-separated parts whose first
	 * part equals "3" and third equals "1", so a string shaped like 3-x-1 matches and 3-x-2 does
	 * not; a null or empty type splits to an empty array and gives false.
	 */
	private boolean isSearchModelForWifiDirect(WifiP2pDevice wifiP2pDevice) {
		
		String[] strArray = split(wifiP2pDevice.primaryDeviceType, "-");
        if (strArray != null && strArray.length >= 3) {
        	String category = strArray[0];
            String subCategory = strArray[2];
            if (String.valueOf(WIFIDIRECT_CATEGORY_PRINTERS).equals(category) 
            		&& String.valueOf(WIFIDIRECT_SUB_CATEGORY_PRINTER).equals(subCategory)) {
                return true;
            }
		}
        
		return false;
	}
	
	/**
	 * Returns an empty array instead of null when either argument is null or empty, so callers
	 * only need a length check; the separator is used as a regular expression, and a plain "-"
	 * matches itself.
	 */
	private String[] split(String src, String regex) {
    	
    	String[] dest = new String[0];
    	if(!TextUtils.isEmpty(src) && !TextUtils.isEmpty(regex)) {
	    	dest = src.split(regex);
    	}
    	return dest;
    }
	
	@Override
	public void onConnectionInfoAvailable(WifiP2pInfo info) {
		
		// Kept so that later onPeersAvailable calls can pass this address along with a connected
		// printer.
		this.mGroupOwnerIP = info.groupOwnerAddress.getHostAddress();

		LWPrintLogger.d(TAG, "Wi-Fi P2P: Group Owner IP=" + mGroupOwnerIP + ", Group Owner=" + info.isGroupOwner);
		
		// The task reads copies, since a disconnect clears both fields on the main thread.
		final WifiP2pDevice connectedDevice = mConnectedDevice;
		final String groupOwnerIP = mGroupOwnerIP;
		// mConnectedDevice is only set by onPeersAvailable once an IP was known, so this path
		// sends that printer again with the address just received.
		if(connectedDevice != null && isSearchModelForWifiDirect(connectedDevice)) {
			if(mDiscoverPrinter != null) {
				new AsyncTask() {
					@Override
					protected Object doInBackground(Object... params) {

						// Blocks if another report is in progress, so addPeersDevice never runs
						// twice at once.
						synchronized (lockObject) {
							mDiscoverPrinter.addPeersDevice(connectedDevice.deviceName, groupOwnerIP, connectedDevice.deviceAddress, connectedDevice.primaryDeviceType, connectedDevice.status);
						}
						return null;
					}
				}.execute();
			}
		}
	}

	@Override
	public void onPeersAvailable(WifiP2pDeviceList peerList) {

		// Copies the device collection into a list so it can be walked by index.
		List<WifiP2pDevice> devices = new ArrayList<WifiP2pDevice>();
		devices.clear();
		devices.addAll(peerList.getDeviceList());
		
		LWPrintLogger.d(TAG, "Wi-Fi P2P: found devices=" + devices.size());
		
		for(int idx = 0; idx < devices.size(); idx++) {
			
			WifiP2pDevice device = devices.get(idx);
			LWPrintLogger.d(TAG, "Wi-Fi P2P: found device[" + idx + "]" 
					+ " - Device=" + device.deviceName 
					+ ", deviceAddress=" + device.deviceAddress
					+ ", primary type=" + device.primaryDeviceType
					+ ", status=" + getDeviceStatus(device.status));
			
			// Only peers already connected are reported, and only after connection info has
			// supplied a group owner IP; before that the peer is skipped and mConnectedDevice
			// stays unchanged.
			if (device.status == WifiP2pDevice.CONNECTED) {
				// Read once so the background task sends the address current at this moment.
				final String groupOwnerIP = mGroupOwnerIP;
				if(!"".equals(groupOwnerIP)) {
					if(isSearchModelForWifiDirect(device)) {
						this.mConnectedDevice = device;
						if(this.mDiscoverPrinter != null) {
							new AsyncTask() {
								@Override
								protected Object doInBackground(Object... params) {
									
									synchronized (lockObject) {
										mDiscoverPrinter.addPeersDevice(device.deviceName, groupOwnerIP, device.deviceAddress, device.primaryDeviceType, device.status);
									}
									return null;
								}
							}.execute();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Clears the state of any earlier session before the receiver can deliver new events.
	 */
	public void startDiscover() {

		mConnected = false;
		mConnectedDevice = null;
		mGroupOwnerIP = "";
		
		// Registration and the discovery request run off the caller's thread; results come back
		// through wifiDirectReceiver, not through this task.
		new AsyncTask() {
			@Override
			protected Object doInBackground(Object... params) {
				
				IntentFilter wifiP2pFilter = new IntentFilter();
				wifiP2pFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
				wifiP2pFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
				wifiP2pFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
				wifiP2pFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
				// Registered without a handler, so onReceive runs on the main thread.
				mContext.registerReceiver(wifiDirectReceiver, wifiP2pFilter);	
				LWPrintLogger.d(TAG, "Wi-Fi P2P: registerReceiver success");
				
				p2pManager.discoverPeers(channel, new WifiP2pManager.ActionListener() {
			        @Override
			        public void onSuccess() {
			        	LWPrintLogger.d(TAG, "Wi-Fi P2P: discovery initiated");
			        }
	
			        @Override
			        public void onFailure(int resultCode) {
			        	LWPrintLogger.d(TAG, "Wi-Fi P2P: discovery failed - " + resultCode);
			        }
			    });

				return null;
			}
		}.execute();
	}
	
	/**
	 * Turns Wi-Fi Direct broadcasts into calls to the two listener methods above and clears the
	 * connection state when this phone leaves CONNECTED.
	 */
	private final BroadcastReceiver wifiDirectReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {

                // 現在のWiFi Directの状態を取得
                int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
                // A missing extra yields -1 and is logged as disabled.
                if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                	//Wi-Fiが有効になった場合の処理を記述
                	LWPrintLogger.d(TAG, "Wi-Fi P2P: state changed - enabled");
                } else {
                	//Wi-Fiが無効になった場合の処理を記述
                    LWPrintLogger.d(TAG, "Wi-Fi P2P: state changed - disabled");
                }
            } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
            	
            	//接続するピアが変更された場合の処理を記述
            	if (p2pManager == null) return;
            	//ピア一覧を要求
            	p2pManager.requestPeers(channel, LWPrintDiscoverPrinterWifiDirect.this);
            	
            	LWPrintLogger.d(TAG, "Wi-Fi P2P: peers changed");
                
            } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            	
            	//ネットワークの接続情報が変更された場合の処理を記述
            	if (p2pManager == null) return;
            	
            	NetworkInfo networkInfo =  intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
            	// On connect, requestConnectionInfo leads to onConnectionInfoAvailable, which
            	// fills mGroupOwnerIP.
            	if (networkInfo.isConnected()) {
            		//デバイスが接続された場合の処理を記述
            		LWPrintLogger.d(TAG, "Wi-Fi P2P: connection changed - connected");
                    p2pManager.requestConnectionInfo(channel, LWPrintDiscoverPrinterWifiDirect.this);
                } else {
                	// 接続が切れた場合の処理を記述
                	LWPrintLogger.d(TAG, "Wi-Fi P2P: connection changed - disconnected");
                }
                
            } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
            	
				WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
				
				String deviceStatus = getDeviceStatus(device.status);
				//接続状態が変更になった場合の処理を記述
				LWPrintLogger.d(TAG, "Wi-Fi P2P: this device changed - " + deviceStatus);
				
				// On any status other than CONNECTED, clearing the device and IP makes
				// onPeersAvailable skip peers until new connection info arrives.
				if (device.status == WifiP2pDevice.CONNECTED) {
					//接続中の処理を記述
					mConnected = true;
				} else {
					//接続していない場合の処理を記述
					mConnected = false;
					mConnectedDevice = null;
					mGroupOwnerIP = "";
				}
            }
        }
    };
	
	/**
	 * Only unregisters the receiver; peer discovery and any group are left as they are.
	 * Unregistering a receiver that is not registered throws IllegalArgumentException, which is
	 * swallowed, so calling this without startDiscover, or twice, has no effect.
	 */
	public void stopDiscover() {
		
    	try {
    		mContext.unregisterReceiver(wifiDirectReceiver);
    		LWPrintLogger.d(TAG, "Wi-Fi P2P: unregisterReceiver success");
    	} catch (Exception e) {
    		
    	}
	}
}
