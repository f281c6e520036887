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
    if(cpf.length() != 11) return false;
    int n[] = new int[11];
    for (int i = 0; i < 11; i++) {
      n[i] = cpf.charAt(i) - '0';
    }
    // first check digit: weights 10 to 2 over the first nine digits, modulo 11
    int sum = 0;
    for (int i = 0; i < 9; i++) {
      sum += n[i]*(10-i);
    }
    sum %= 11;
    // Remainders 0 and 1 give check digit 0, otherwise 11 minus the remainder.
    if(sum < 2) sum = 0;
    else sum = 11-sum;
    if(sum != n[9]) return false;
    
    // second check digit: weights 11 to 2, including the first one
    sum = 0;
    for (int i = 0; i < 10; i++) {
      sum += n[i]*(11-i);
    }
    sum %= 11;
    if(sum < 2) sum = 0;
    else sum = 11-sum;
    if(sum != n[10]) return false;
    return true;
  }
  
}
