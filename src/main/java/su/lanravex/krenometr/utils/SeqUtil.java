/*
 * Makes and checks numbers of the form n*n+7, where n comes from a stepped sequence of odd
 * numbers, and URL-decodes a stored key string.
 */
package su.lanravex.krenometr.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class SeqUtil {

	private final static String encodedKey = "BASE64_PUBLIC_KEY_PLACEHOLDER";

	//получаем следующее числовое значение
	private static long getNext(long a) {
		boolean pr=false;
		while(!pr){
			// Steps by 2, so a must be odd: from an even start every candidate divides by 2 and
			// the loop never ends. For example, 7 gives 9, which 3 divides, then 11.
			a=a+2;
			pr=true;
			for(long m=2;m<=(Math.round(Math.sqrt(a))+1);m++){
				if (a%m==0){
					pr=false;
					break;
				}
			}
		}
		return a;
	}

	/**получаем число вида n*n+7,
	 * где n - случайное значение
	 * из последовательности getNext
	 */

	public static long getNumber() {
		long rand=Math.round(700+Math.random()*7000);
		long number=1;
		while(number<rand){
			number=getNext(number);
		}
		return number*number+7;
	}

	/**
	 * Проверяем сочетание
	 */
	public static boolean checkNumber(long number) {
		// For 128, sqrt(121) is 11 and the walk hits 11 exactly, so the result is true;
		// overshooting the root gives false.
		long root=Math.round(Math.sqrt(number-7));
		long a=1;
		while(a<root){
			a=getNext(a);
		}
		return a==root;
	}
	/**
	 *Расшировываем URL строку ключа 
	 */
	public static String getString() {
		try {
			return URLDecoder.decode(encodedKey, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}
}
