/*
 * Derives numeric codes from a device identifier or from seller, type and client strings, checks
 * codes and payment-type numbers with digit-sum rules, and wraps the platform AES cipher and QR
 * bitmap drawing. Each string given to encrypt first passes through crop, so it lines up byte for
 * byte with the 16-character key constant. generateCode chains three encrypt calls, and
 * checkMatches tests the digit-sum rule that encrypt's suffix aims at. checkTypeWithDate rebuilds
 * a number with generatePayType and compares it. The QR methods encode text with ZXing, paint
 * pixels, then centre the logo through mergeBitmaps.
 */
package dz.badis.tech.ostadi.android_classes

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.os.Build
import android.util.Log
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.common.BitMatrix
import dz.badis.tech.ostadi.R
import java.nio.charset.Charset
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import kotlin.math.pow

class Encrypt {
    companion object{
        /**
         * Its bytes are paired index by index with the cropped identifier in encrypt and decrypt,
         * and are the default data for the AES helpers.
         */
        private const val key = "M0e7F78o78U3e6D1"
        @SuppressLint("HardwareIds")
        val myDeviceId = crop(Build.SERIAL);
        /**
         * Adds a fixed prefix and forces exactly 16 characters: long input keeps its last 16,
         * short input is padded with '0' on the right. For example "ABC" gives "SAMPLENAMEABC000".
         */
        fun crop(str: String): String{
            val dev = "SAMPLENAME$str"
            return if(dev.length>=16){
                dev.slice(dev.length-16 until dev.length)
            }else{
                var newDev = dev
                while(newDev.length<16){
                    newDev+="0"
                }
                newDev
            }
        }
        /**
         * Sums |idByte + keyByte - 64| times level^i over the 16 positions, then appends two
         * decimal digits built from the digit sum's remainder mod taradod. The powers are computed
         * as Double and truncated to Long.
         */
        fun encrypt(deviceId: String = myDeviceId,taradod: Int=15,level: Int=5): Long{
            var code: Long = 0
            val devId = crop(deviceId).toByteArray()// 16 digit
            val keyAes = key.toByteArray()
            for(i in devId.indices){
                code+=Math.abs(devId[i] + keyAes[i]- 64).toLong() * level.toDouble().pow(i).toLong()
            }
            var scode = 0
            for(i in code.toString()){
                scode+=i.toString().toInt()
            }
            // With taradod 15, digit sum 17 gives remainder 2, plus 4 and suffix 2, so the new
            // digit sum 19 leaves 4; digit sum 23 gives remainder 8, plus 19 and suffix 11.
            val plus = if(scode%taradod>4) 4+taradod else 4
            scode%=taradod
            // Shifting two decimal places makes room for the suffix, which lies between 0 and
            // taradod - 1.
            code*=100
            code+= plus-scode
            return code
        }
        /**
         * Only the last 16 characters of each chained input count, because encrypt crops every
         * input.
         */
        fun generateCode(sellerId: String,type: String,clientId: String): Long{
            return encrypt(
                encrypt("$type${encrypt(sellerId+type,level=4)}",level=7).toString() + clientId,
                24,
                10)
        }
        /**
         * True when the decimal digit sum of input leaves remainder 4 mod taradod. A negative
         * input throws NumberFormatException on the '-' sign.
         */
        fun checkMatches(input: Long,taradod: Int): Boolean{
            var scode = 0
            for(i in input.toString()){
                scode+=i.toString().toInt()
            }
            return if(scode%taradod==4) true else false
        }
        /**
         * Needs digits at indices 0, 1, 3-4 and 8-9 of creditEndDate. The thousands digit comes
         * from the digit at index 1 and is made even for monthly and odd otherwise.
         */
        private fun generatePayType(creditEndDate: String,isMonthly: Boolean): Int{
            var payCode =
                    if(creditEndDate[1].toString().toInt()%2==0){
                        if(isMonthly){
                            creditEndDate[1].toString().toInt()%10*1000
                        }else{
                            ((creditEndDate[1].toString().toInt()+1)%10)*1000
                        }
                    }else{
                        if(!isMonthly){
                            creditEndDate[1].toString().toInt()%10*1000
                        }else{
                            ((creditEndDate[1].toString().toInt()+1)%10)*1000
                        }
                    }
            // The added two-digit field is at most 99, so it never carries into the thousands.
            payCode+=if(isMonthly){
                creditEndDate.substring(3,5).toInt()
            }else{
                creditEndDate.substring(8,10).toInt()
            }
            var scode = 0
            for(i in payCode.toString()){
                scode+=i.toString().toInt()
            }
            // The modulus runs from 6 to 15. Example "12-34-5678" monthly: 2000 + 34 = 2034, digit
            // sum 9, modulus 7, remainder 2, so 200 is added, giving 2234.
            val plus = creditEndDate[0].toString().toInt()+6
            val plus2 = if(scode%plus>4) 4+plus else 4
            scode%=plus
            val code = (plus2-scode)*100
            payCode+=code
            return payCode
        }
        fun checkTypeWithDate(date: String,type: Int): Boolean{
            // A negative type gives -1 here and falls through to false.
            val typeInt = (type/1000)%2
            if(typeInt == 0){
                return if(generatePayType(date,true)==type) true
                else false
            }else if(typeInt == 1){
                return if(generatePayType(date,false)==type) true
                else false
            }
            return false
        }
        /**
         * Takes newCode modulo 5^i as each digit, turns it into a character using 64 minus the key
         * byte, then divides by the same power. At i = 0 the power is 1, so the first character
         * depends only on the first key byte.
         */
        fun decrypt(code: Long): String{
            val keyAes = key.toByteArray()// 16 digit
            var devId = ""
            var newCode = code
            for(i in keyAes.indices){
                devId+=(newCode%(5.0.pow(i)).toLong()+64-keyAes[i]).toInt().toChar()
                newCode/=5.0.pow(i).toLong()
            }
            return devId
        }
        /**
         * raw is the AES key, which the cipher accepts only at 16, 24 or 32 bytes. Plain "AES"
         * leaves mode and padding to the provider.
         */
        @SuppressLint("GetInstance")
        fun encryptAES(raw: ByteArray = myDeviceId.toByteArray(),clear: ByteArray = key.toByteArray() ): ByteArray {
            val skeySpec = SecretKeySpec(raw, "AES");
            val cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            val encrypted = cipher.doFinal(clear);
            return encrypted;
        }

        /**
         * A key other than the one used to encrypt, or altered input, makes doFinal throw.
         */
        @SuppressLint("GetInstance")
        fun decryptAES( raw: ByteArray,encrypted: ByteArray = key.toByteArray()):  ByteArray{
            val skeySpec = SecretKeySpec(raw, "AES");
            val cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            val decrypted = cipher.doFinal(encrypted);
            return decrypted;
        }
        /**
         * Centres the logo drawable on a fresh 250x250 bitmap, using the same arithmetic as
         * mergeBitmaps.
         */
        fun createQr(context: Context,content: String): Bitmap {
            val bitmap = Bitmap.createBitmap(250,250, Bitmap.Config.RGB_565)
            val result = Bitmap.createBitmap(bitmap.width, bitmap.height, bitmap.config)
            val canvas = Canvas(result)
            val bitmapWidth = canvas.width
            val bitmapHeight = canvas.height
            canvas.drawBitmap(bitmap, Matrix(), null)
            val bitmap1 = BitmapFactory.decodeResource(context.resources, R.drawable.logo)
            val left = (bitmapWidth - bitmap1.width) / 2
            val top = (bitmapHeight - bitmap1.height) / 2
            canvas.drawBitmap(bitmap1, left.toFloat(), top.toFloat(), null)
            return result
        }

        /** Converts a BitMatrix to a Bitmap, drawing set modules in the given colour
         */
        private fun toBitmapColor(matrix: BitMatrix, colour: Int): Bitmap {
            val height = matrix.height
            val width = matrix.width
            val bmp =
                Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
            for (x in 0 until width) {
                for (y in 0 until height) {
                    // -0x1 is opaque white as an ARGB int.
                    bmp.setPixel(x, y, if (matrix[x, y]) colour else -0x1)
                }
            }
            return bmp
        }

        /**
         * qrCodeData is encoded in charset and those bytes are read back as UTF-8 before ZXing
         * encodes them. Any exception, such as a bad charset name or a failed hint-map cast, is
         * logged and a plain 250x250 bitmap is returned.
         */
        fun CreateQRCode(context: Context,qrCodeData: String, charset: String, hintMap: Map<*, *>, qrCodeheight: Int, qrCodewidth: Int): Bitmap {
            return try {
                val matrix = MultiFormatWriter().encode(
                    String(qrCodeData.toByteArray(Charset.forName(charset)), Charsets.UTF_8),
                    BarcodeFormat.QR_CODE, qrCodewidth, qrCodeheight, hintMap as MutableMap<EncodeHintType, *>?
                )
                val w = matrix.width
                val h = matrix.height
                val pixels = IntArray(w * h)
                //fill the pixels row by row from the bit matrix
              for (y in 0 until h) {
                  // Pixel (x, y) sits at y * w + x, the row-major order setPixels reads with
                  // stride w.
                  val offset = y * w
                  for (x in 0 until w) {
                      pixels[offset + x] = if (matrix.get(x, y)) Color.rgb(89, 26, 5) else 0xFFFFFFFF.toInt()
                  }
              }
                val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                bitmap.setPixels(pixels, 0, w, 0, 0, w, h)
                val bitmap1 = BitmapFactory.decodeResource(context.resources, R.drawable.logo)
                mergeBitmaps(bitmap1,bitmap)

            } catch (e: Exception) {
                Log.e("QrGenerate",e.message)
                Bitmap.createBitmap(250,250, Bitmap.Config.RGB_565)
            }
        }
        /** Combine two bitmap into one
         *
         */
        fun mergeBitmaps(overlay: Bitmap, bitmap: Bitmap): Bitmap {

            val result = Bitmap.createBitmap(bitmap.width, bitmap.height, bitmap.config)
            val canvas = Canvas(result)

            val bitmapWidth = canvas.width
            val bitmapHeight = canvas.height

            canvas.drawBitmap(bitmap, Matrix(), null)

            // Integer halving centres the overlay: a 50-pixel overlay on a 250-pixel base starts
            // at 100. A larger overlay gets negative offsets and is clipped.
            val left = (bitmapWidth - overlay.width) / 2
            val top = (bitmapHeight - overlay.height) / 2

            canvas.drawBitmap(overlay, left.toFloat(), top.toFloat(), null)

            return result
        }
    }
}
