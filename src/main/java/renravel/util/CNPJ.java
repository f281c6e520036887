/*
 * Validates a 14-digit CNPJ by recomputing both mod-11 check digits; the constructor stores the
 * string and throws if verification fails.
 */
package renravel.util;

public class CNPJ {
  
  String cnpj;
  
  public static void main(String[] args) throws Exception  {
    // This sample's check digits are valid, so no exception is thrown.
    new CNPJ("11222333000181");
  }
  
  public CNPJ(String cnpj) throws Exception {
    this.cnpj = cnpj;
    if(!verify()) {
      throw new Exception("CNPJ Invalido");
    }
  }
  
  private boolean verify() {
    if(cnpj.length() != 14) return false;
    int n[] = new int[14];
    for (int i = 0; i < 14; i++) {
      // Subtracting '0' turns each digit character into its numeric value.
      n[i] = cnpj.charAt(i) - '0';
    }
    // first check digit: weighted sum modulo 11
    int sum = 0;
    sum += n[0]*5;
    sum += n[1]*4;
    sum += n[2]*3;
    sum += n[3]*2;
    
    sum += n[4]*9;
    sum += n[5]*8;
    sum += n[6]*7;
    sum += n[7]*6;
    
    sum += n[8]*5;
    sum += n[9]*4;
    sum += n[10]*3;
    sum += n[11]*2;
    
    sum %= 11;
    // Remainders 0 and 1 give digit 0. For example, 11222333000181 sums to 102, remainder 3, digit
    // 8, matching n[12].
    if(sum < 2) sum = 0;
    else sum = 11-sum;
    if(sum != n[12]) return false;
    
    // second check digit, including the first one
    sum = 0;
    sum += n[0]*6;
    sum += n[1]*5;
    sum += n[2]*4;
    sum += n[3]*3;
    
    sum += n[4]*2;
    sum += n[5]*9;
    sum += n[6]*8;
    sum += n[7]*7;
    
    sum += n[8]*6;
    sum += n[9]*5;
    sum += n[10]*4;
    sum += n[11]*3;
    
    sum += n[12]*2;
    
    // Same example: the sum is 120, remainder 10, digit 1, matching n[13].
    sum %= 11;
    if(sum < 2) sum = 0;
    else sum = 11-sum;
    if(sum != n[13]) return false;
    return true;
  }
  
}
