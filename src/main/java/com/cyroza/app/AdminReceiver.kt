/*
 * Empty device-admin receiver that inherits every DeviceAdminReceiver callback unchanged.
 */
package com.cyroza.app

import android.app.admin.DeviceAdminReceiver

class AdminReceiver : DeviceAdminReceiver()
