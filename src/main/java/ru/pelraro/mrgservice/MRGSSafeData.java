/*
 * Stores an int masked with XOR next to a plain copy. Every read or add checks that unmasking the
 * stored value still equals the copy. When they differ, it queues a userCheater request with the
 * copy as want and the unmasked value as have.
 */
package ru.pelraro.mrgservice;

public class MRGSSafeData
{
    private int _data = 0;
    private int _failInt = 0;
    private int XOR = 3936;

    public MRGSSafeData()
    {
        setInt(0);//0 - it just default value
    }

    public int setInt(int val)
    {
        _data = val ^ XOR;
        _failInt = val;

        return _data ^ XOR;
    }

    public int addInt(int deltaVal)
    {
        checkCheaterInt();

        // Unmasks, adds and remasks; the plain copy is taken from the same result.
        int val = ((_data ^ XOR) + deltaVal) ^ XOR;
        _failInt = val ^ XOR;
        _data = val;

        return _data ^ XOR;
    }

    public int intValue()
    {
        checkCheaterInt();

        return (_data ^ XOR);
    }

    private void checkCheaterInt()
    {
        if(_failInt != (_data ^ XOR))
        {
            sendToServerCheater();
        }
    }

    private void sendToServerCheater()
    {
        MRGSMap sendData = new MRGSMap();

        MRGSMap paramsHash = new MRGSMap();
        paramsHash.addObject("want", _failInt);
        paramsHash.addObject("have", _data ^ XOR);
        sendData.put("GET", new MRGSMap("action", "userCheater"));
        sendData.put("POST", new MRGSMap("params", paramsHash));

        MRGSTransferManager.addToSendingBuffer(sendData);
    }
}
