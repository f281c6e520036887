package renravel.util;

public class CPF {
  
  String cpf;
  
  /**
   * Throws when verification fails, so no instance holds a failing number.
   */
  public CPF(String cpf) throws Exception {
    this.cpf = cpf;
    if(!verify()) {
      throw new Exception("CPF Invalido");
    }
  }
  
  /**
   * Expects exactly 11 characters, digits only with no punctuation; any other length is rejected.
   */
  private boolean verify() {
    // Punctuated input such as 111.444.777-35 has 14 characters and is rejected here.
    if(cpf.length() != 11) return false;
    int n[] = new int[11];
    for (int i = 0; i < 11; i++) {
      n[i] = cpf.charAt(i) - '0';
    }
    // first check digit over the first nine digits, second one including the first
    return checkDigit(n, 9) == n[9] && checkDigit(n, 10) == n[10];
  }
  
  /**
   * Weights count+1 down to 2 over the first count digits, modulo 11. Remainders 0 and 1 give
   * check digit 0, otherwise 11 minus the remainder.
   */
  private static int checkDigit(int[] n, int count) {
    int sum = 0;
    for (int i = 0; i < count; i++) {
      sum += n[i]*(count+1-i);
    }
    // E.g. digits 111444777: sum 162, 162 mod 11 = 8, check digit 11 - 8 = 3; the second digit
    // then comes out 5.
    sum %= 11;
    return sum < 2 ? 0 : 11-sum;
  }
  
}
