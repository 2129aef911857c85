/*
 * Wraps one serial device. The constructor stores the path and maps the BaudRate enum to a number.
 * OpenSerialPort opens the device and keeps its streams, and Write and Read use them until
 * CloseSerialPort releases the port. Write and Read need a successful open first, since out and
 * ins stay null until then. Failures are reported as integer codes or a null result instead of
 * exceptions.
 */
package com.WelroNex.serialport;

import android_serialport_api.SerialPort;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AllySerialPort {
    private String PortName = "";
    private int baudrate = 0;
    private SerialPort nowport = null;
    private OutputStream out = null;
    public InputStream ins = null;

    /**
     *
     * @param VCPName   串口路径
     * @param BDRate    串口波特率
     */
    public AllySerialPort(String VCPName, BaudRate BDRate) {
        PortName = VCPName;
        // A null BDRate makes this switch throw NullPointerException.
        switch (BDRate) {
            case BAUD115200:
                baudrate = 115200;
                break;
            case BAUD57600:
                baudrate = 57600;
                break;
            case BAUD38400:
                baudrate = 38400;
                break;
            case BAUD19200:
                baudrate = 19200;
                break;
            case BAUD9600:
                baudrate = 9600;
                break;
            case BAUD4800:
                baudrate = 4800;
                break;
            default:
                break;
        }

    }

    /**
     * 打开串口
     */
    public int OpenSerialPort() {
        // Return codes: 0 opened, 1 I/O failure while opening, 2 security exception, 3 empty port
        // path.
        int ErrorCode = 0;
        if (PortName.length() == 0 || baudrate == -1)
            return 3;
        try {
            nowport = new SerialPort(new File(PortName), baudrate, 0);
            out = nowport.getOutputStream();
            ins = nowport.getInputStream();
        } catch (SecurityException e) {
            return 2;
        } catch (IOException e) {
            return 1;
        }

        return ErrorCode;
    }

    /**
     * 向串口写入数据
     */
    public int Write(byte[] data) {
        // Returns 0 on success and 1 when write throws IOException.
        int ErrorCode = 0;
        try {
            out.write(data);
        } catch (IOException e) {
            ErrorCode = 1;
            e.printStackTrace();
        }
        return ErrorCode;

    }

    /**
     * 读取串口数据
     */
    public byte[] Read(){
        // Reads only what is buffered now. Returns an empty array when nothing is waiting, and null
        // when reading fails or the stream ends (the device is gone).
        int          AllCount = 0,ReadCount = 0;
        byte []      Buffer = new byte[0];
        try {
            AllCount = ins.available();
            if(AllCount != 0){
                Buffer = new byte[AllCount];
                // read may deliver fewer bytes than asked for, so the loop continues at offset
                // ReadCount until all AllCount bytes are in. Example: with 10 available and a
                // first read of 6, the next call asks for 4 at offset 6.
                while(ReadCount < AllCount) {
                    int Count = ins.read(Buffer,ReadCount,AllCount - ReadCount);
                    if(Count < 0)
                        throw new EOFException();
                    ReadCount += Count;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return Buffer;
    }

    /**
     * 关闭串口
     */
    public void CloseSerialPort(){
        // Clearing nowport makes a second call do nothing.
        if(nowport != null){
            nowport.close();
            nowport = null;
        }
    }

}
