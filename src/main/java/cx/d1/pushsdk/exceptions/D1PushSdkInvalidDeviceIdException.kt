/*
 * Signals a blank device id; code catching IllegalArgumentException also catches it.
 */
package cx.d1.pushsdk.exceptions

class D1PushSdkInvalidDeviceIdException : IllegalArgumentException("The device id is blank")
