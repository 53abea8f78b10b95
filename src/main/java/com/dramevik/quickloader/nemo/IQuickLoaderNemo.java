package com.dramevik.quickloader.nemo;

public interface IQuickLoaderNemo {

    /** the QLCALLBACKRESPONSE enum. */
    enum QlCallbackResponse {
        /**
         * NONE means no answer yet; a type 3 callback waits while the response is NONE and resets
         * it to NONE after reading it.
         */
        NONE,
        YES,
        NO
    };

    /**
     * This inner class is use to transmit data to application by the interface
     */
    class QlCallbackData {
        private int type;
        private String msg;
        private int progressVal;
        private int minVal;
        private int maxVal;

        public QlCallbackData(int type, String msg, int progressVal,
                              int minVal, int maxVal) {

            this.type = type;
            this.msg = msg;
            this.progressVal = progressVal;
            this.minVal = minVal;
            this.maxVal = maxVal;

        }

        public int getType() {
            return type;
        }

        public String getMsg() {
            return msg;
        }

        public int getMinVal() {
            return minVal;
        }

        public int getMaxVal() {
            return maxVal;
        }

        public int getProgressVal() {
            return progressVal;
        }

        @Override
        public String toString() {

            // msg is left out of this text.
            return "Type : " + type + ", ProgressVal" + progressVal
                    + ", minVal" + minVal + ", maxVal" + maxVal;
        }
    }

/*
  This function start firmware update process .
 * <p>
 *
 * @param sn serial number of device
 * @param filename Firmware file path
 *@return  result code of the native layer
 */
    int startUpgrade(String sn, String filename);

    /*
      This function opens the device in the native layer .
 * <p>
 *
 * @param sn serial number of device
 * @param timeout timeout
 * @return  result code of the native layer
 */
    int openNative(String sn, int timeout);

    /*
      This function returne device descriptor .
 * <p>
 *
 * @param sn serial number of device
 * @return  device descriptor
 */
    public abstract String getDescriptor(String sn, int cmd);

    /**
     * true maps to YES and false to NO, which releases a type 3 callback that is waiting for an
     * answer.
     */
    public void setCallbackResponse(boolean response);

}
