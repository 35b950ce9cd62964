package ir.galdedor.radif;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ir.galdedor.radif";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 14;
  public static final String VERSION_NAME = "4.0.0";
  public static final String RADIF_UPDATE_PUBLIC_KEY = "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEApVicPn7fNBTN79U8RWrEcD6RovRQCcyCTPLm1+tD4x/cvZD66pzD9jGMED2Xt60rfrKzDjhSEggjLQ7Cly/XYEMxQqrvh7/teNi2ZXYTT2LQY2dIGG8lsAtRSxIRFm9OPYo//I3nKNTAsJUgdiuhCLpMqjANKdPUdZw3wS5W14/M9qdzeXjEx0JoeTe2S4aahTfUu7og6FwwQDcFmPRBZYvzCWA/CxTSHoq3yBfFFSiIkOAZLJbD8DgDHeb3mbBcT+jvJ+tY5QLTRK5t1SF8kl5skn190/C6IpjOYQUy+OUOzXA3oPgVjTnVqSz2l53GPjTdLy3W2Tw1K9RHPWtGAM2n/VM4KD5gPkcaO6Sid9BYLGdAyNLPmV3Ts/vMeFqVDO0zdbziZuwbVz+jRG/UZpThmzeMPNhROIhnoaOLQGgA54qz93jBS8tQmgKeGnXN8k+wGLSBhynCg1C/GQW/VmZ67C/ag3rhKXmPyNRUfMXng04CuPkj30POyPAFIc2jAgMBAAE=";
}
