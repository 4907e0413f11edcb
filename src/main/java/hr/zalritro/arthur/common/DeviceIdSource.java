package hr.zalritro.arthur.common;

/**
 * The sources a device id can come from, named as in the device_id_order resource.
 */
public enum DeviceIdSource
{
  imei, ginger, sno2, mac, guid, buzz, none
}
