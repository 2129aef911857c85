/*
 * Lists the six speeds that AllySerialPort maps to numeric baud rates.
 */
package com.WelroNex.serialport;

/**
 * 串口波特率枚举
 *
 */
public enum BaudRate {
    BAUD115200,
    BAUD57600,
    BAUD38400,
    BAUD19200,
    BAUD9600,
    BAUD4800,
}
