/*
 * Static helpers for converting between numbers, big-endian byte arrays, hex text and MAC strings
 * used by the discovery packets. Number-to-array writers all go through data_to_arr, array readers
 * through arr_to_long, and hex and MAC formatting build on the single-byte get_hex. MAC addresses
 * are handled as six bytes, as dash-separated hex text, or as the low 48 bits of a long.
 */
package com.cyromex.discovery;

import java.util.Random;

public class BinUtils {
    
    public static final byte BYTE = -1;
    public static final byte BITS = 8;
    
    final static String HEXES = "0123456789ABCDEF";
    
    /**
     * Writes the low data_size bytes of num into arr[0..data_size-1], most significant first; e.g.
     * num 0x01020304 with size 4 gives {01,02,03,04}, and any slots past data_size are left
     * untouched.
     */
    private static void data_to_arr(byte[] arr, long num, int data_size) throws IllegalArgumentException{
	byte shift;
	
	if (arr == null){
	    throw new IllegalArgumentException();
	}
	if (arr.length < data_size){
	    throw new IllegalArgumentException();
	}
	for (int i = 0; i<data_size; i++){
	    shift = (byte)(i*BITS);
	    arr[data_size-1-i] = (byte)(num >>> shift);
	}
    }
    
    public static void byte_to_arr(byte[] arr, byte num) throws IllegalArgumentException{
	data_to_arr(arr, num, 1);
    }
    
    public static void short_to_arr(byte[] arr, short num) throws IllegalArgumentException{
	data_to_arr(arr, num, 2);
    }
    
    public static void int_to_arr(byte[] arr, int num) throws IllegalArgumentException{
	data_to_arr(arr, num, 4);
    }
    
    public static void long_to_arr(byte[] arr, long num) throws IllegalArgumentException{
	data_to_arr(arr, num, 8);
    }
    
    /**
     * Truncates the folded value to its low 16 bits.
     */
    public static short arr_to_short(byte[] arr) throws IllegalArgumentException{
	return (short)arr_to_long(arr);
    }
    
    public static int arr_to_int(byte[] arr) throws IllegalArgumentException{
	return (int)arr_to_long(arr);
    }
    
    /**
     * Folds the bytes in big-endian order, masking each to 0..255 so negative bytes don't
     * sign-extend; {0x12,0x34} yields 0x1234, more than eight bytes keep only the last eight, and
     * an empty array gives 0.
     */
    public static long arr_to_long(byte[] arr) {
	if (arr == null){
	    throw new IllegalArgumentException();
	}
	long l = 0;
	for (int i = 0; i<arr.length; i++){
	    l <<= BITS;
	    l ^= (arr[i] & 0xFF);
	}
	return l;
    }
        
    private static String get_hex(long num, int data_size){
	byte x[] = new byte[data_size];
	data_to_arr(x, num, data_size);
	return get_hex(x);
    }

    public static String get_hex(byte num){
        StringBuilder hex = new StringBuilder(4);
	// The byte is widened to int, so masking before shifting keeps each digit index in 0..15; -1
	// gives FF.
	hex.append(HEXES.charAt((num & 0xF0) >> 4))
	   .append(HEXES.charAt((num & 0x0F)));
	return hex.toString();
    }
    
    public static String get_hex(short num) throws IllegalArgumentException{
	return get_hex(num, 2);
    }
    
    public static String get_hex(int num) throws IllegalArgumentException{
	return get_hex(num, 4);
    }
    
    public static String get_hex(long num) throws IllegalArgumentException{
	return get_hex(num, 8);
    }
        
    /**
     * Each byte is followed by a space, the last one included, so {0x0A,0x1B} gives "0A 1B " and
     * the multi-byte get_hex overloads return the same spaced form.
     */
    public static String get_hex(byte[] arr){
	String line = "";
	if (arr == null){
	    throw new IllegalArgumentException();
	}
	for (int i = 0; i<arr.length; i++){
	    line += get_hex(arr[i]) + " ";
	}
	return line;
    }
    
    private static void extend_arr(byte[] arr, int offset, long num, int data_size) throws IllegalArgumentException{
	
	if (arr == null){
	    throw new IllegalArgumentException();
	}
	byte x[] = new byte[data_size];
	data_to_arr(x, num, data_size);
	extend_arr(arr, offset, x);
    }
    
    public static void extend_arr(byte[] arr, int offset, byte num) throws IllegalArgumentException{
	extend_arr(arr, offset, num, 1);
    }
    
    public static void extend_arr(byte[] arr, int offset, short num) throws IllegalArgumentException{
	extend_arr(arr, offset, num, 2);
    }
    
    public static void extend_arr(byte[] arr, int offset, int num) throws IllegalArgumentException{
	extend_arr(arr, offset, num, 4);
    }    
    
    public static void extend_arr(byte[] arr, int offset, long num) throws IllegalArgumentException{
	extend_arr(arr, offset, num, 8);
    }
    
    public static void extend_arr(byte[] arr, int offset, byte[] src) throws IllegalArgumentException{
	if (arr == null){
	    throw new IllegalArgumentException();
	}
	if (arr.length < src.length + offset){
	    throw new IllegalArgumentException();
	}
	for (int i = 0; i < src.length; i++){
	    arr[i+offset] = src[i];
	}
    }
    
    /**
     * Splits on '-' and parses each field as hex, so fields 00, 1A and FF give bytes 0, 26 and -1;
     * fewer than six fields leave the rest zero, more than six throw
     * ArrayIndexOutOfBoundsException.
     */
    public static byte[] mac_to_arr(String mac){
	String[] mac_fields;
	byte[] marr = new byte[6];
	mac_fields = mac.split("-");
	for (int i = 0; i<mac_fields.length; i++){
	    marr[i] = (byte)Integer.valueOf(mac_fields[i], 16).intValue();
	}
	return marr;
    }    
    
    public static String arr_to_mac(byte[] arr) throws IllegalArgumentException{
	String mac;
	if (arr == null){
	    throw new IllegalArgumentException();
	}
	if (arr.length != 6){
	    throw new IllegalArgumentException();
	}
	
	mac = get_hex(arr[0]);
	for (int i = 1; i < arr.length ; i++){
	    mac += "-" + get_hex(arr[i]);
	}
	return mac;
    }
    
    public static long mac_to_long(String mac){
	return arr_to_long(mac_to_arr(mac));
    }
    
    /**
     * Takes bytes 2..7 of the 8-byte big-endian form, i.e. the low 48 bits, so it inverts
     * mac_to_long: 1 becomes 00-00-00-00-00-01 and the top 16 bits are dropped.
     */
    public static String long_to_mac(long mac){
	byte mac_bytes[];
	byte[] data;
	data = new byte[8];
	
	long_to_arr(data, mac);
	
	mac_bytes = new byte[6];
	for (int i = 0; i < mac_bytes.length; i++){
	    mac_bytes[i] = data[i+2];
	}
		    
	return arr_to_mac(mac_bytes);
    }
    
    public static void random_long_arr(byte[] arr){
        Random generator;
	if (arr == null ){
	    throw new IllegalArgumentException();
	}
	
	generator = new Random();
	generator.nextBytes(arr);
    }
    
    public static long random_long(){
	return new Random().nextLong();
    }
}
